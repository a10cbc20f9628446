/*
 * Holds either an empty record queue or, through the four-argument constructor, one message with
 * its timing, and also provides a JSON string escaper. Several fields are aliases: logRecords is
 * the same object as queue, and kind, message and delay repeat the constructor's capacity, source
 * and start values. offset and limit are the only mutable fields.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Locale;

public final class BoundedQueue {
    public final int capacity;
    public final Object queue;
    public long offset;
    public long limit;
    /** The retained records, under the name the log export reads them by. */
    public final Object logRecords;
    // The four-argument form is a dispatch decision: its kind, the message it carries and the
    // delay before it runs, under the names the QSO action panel reads.
    public final int kind;
    public final Object message;
    public final long delay;

    /**
     * The queue is a new ArrayDeque shared with logRecords. Math.max(16, 4096) always gives 4096,
     * and offset and limit stay at zero.
     */
    public BoundedQueue() {
        queue = new ArrayDeque();
        logRecords = queue;
        kind = 0;
        message = null;
        delay = 0L;
        capacity = Math.max(16, 4096);
    }

    /**
     * queue, logRecords and message all refer to source, kind equals initialCapacity and delay
     * equals startTime; age is kept only in limit.
     */
    public BoundedQueue(int initialCapacity, CqMessage source, long startTime, long age) {
        this.capacity = initialCapacity;
        this.queue = source;
        this.offset = startTime;
        this.limit = age;
        this.logRecords = source;
        this.kind = initialCapacity;
        this.message = source;
        this.delay = startTime;
    }

    public static String escapeJson(String source) {
        StringBuilder result = new StringBuilder(source.length() + 16);
        int index = 0;
        while (index < source.length()) {
            char current = source.charAt(index);
            switch (current) {
                default: {
                    if (current >= 32) {
                        result.append(current);
                        break;
                    }
                    result.append(String.format(Locale.US, "\\u%04x", Integer.valueOf(current)));
                    break;
                }
                case '\\': {
                    result.append("\\\\");
                    break;
                }
                case '\"': {
                    result.append("\\\"");
                    break;
                }
                case '\n': {
                    result.append("\\n");
                    break;
                }
                case '\r': {
                    result.append("\\r");
                    break;
                }
                case '\t': {
                    result.append("\\t");
                }
            }
            ++index;
        }
        return result.toString();
    }
}
