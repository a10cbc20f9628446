package unnamed;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The operator's station preferences kept with the queue (QsoQueueManager.preferences): a list
 * label, the favorite calls, per-call scores and hidden calls with the time each was hidden. Readers
 * hold the queue's lock, as RadioSetupPanel2 does when it serializes them into its state key.
 */
public final class StationPreferences {
    public Object label = "";
    public final Object favorites = new HashSet<String>();
    public final Object scores = new HashMap<String, Object>();
    public final Object hidden = new HashMap<String, Object>();

    /**
     * Escapes a name for one tab-separated line: backslash, tab, CR and LF become \\, \t, \r and
     * \n, so a name can never split a field or a line. Null gives "".
     */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\t': out.append("\\t"); break;
                case '\r': out.append("\\r"); break;
                case '\n': out.append("\\n"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
