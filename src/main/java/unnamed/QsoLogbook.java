package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The session's log of QSO decodes taken over by the exchange (MainActivityBridge's completion
 * handoff records each one with who called whom), with the one-line status the service hub shows
 * for a transmit slot. entries and the status text are guarded by this object's monitor.
 */
public class QsoLogbook {
    /** One recorded decode: who sent it, in which mode and slot parity, when, and which way. */
    public static final class Entry {
        public final String call;
        public final FtMode mode;
        public final OperatorId parity;
        public final long timestamp;
        public final CallDirection direction;
        public final boolean confirmed;
        public final String message;

        public Entry(String call, FtMode mode, OperatorId parity, long timestamp, CallDirection direction,
                     boolean confirmed, String message) {
            this.call = call;
            this.mode = mode;
            this.parity = parity;
            this.timestamp = timestamp;
            this.direction = direction;
            this.confirmed = confirmed;
            this.message = message;
        }
    }

    public final ArrayList<Entry> entries = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private String status = "";

    public QsoLogbook() {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Records the decode with its direction. A decode with no call, or the same call already
     * recorded for the same decode time, is not recorded again and gives false.
     */
    public synchronized boolean record(Candidate decode, CallDirection direction, boolean confirmed) {
        if (decode == null || decode.call == null || decode.call.trim().isEmpty()) {
            return false;
        }
        String call = decode.call.trim();
        for (Entry entry : entries) {
            if (entry.timestamp == decode.timestamp && entry.call.equalsIgnoreCase(call)) {
                return false;
            }
        }
        entries.add(new Entry(call, decode.mode, decode.parity, decode.timestamp, direction, confirmed,
                decode.message));
        refresh();
        return true;
    }

    /** Rebuilds the status text from the newest entry. */
    public synchronized void refresh() {
        if (entries.isEmpty()) {
            status = "No QSO decodes logged";
            return;
        }
        Entry last = entries.get(entries.size() - 1);
        status = "Logged QSO decodes: " + entries.size() + " · last " + describe(last);
    }

    /**
     * The entries recorded in the slot that starts at slotMillis, at most limit of them (newest
     * first), one a line; with none there, the last status text. A limit below 1 lists them all.
     */
    public synchronized String formatEntry(int limit, long slotMillis) {
        StringBuilder text = new StringBuilder();
        int listed = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            long period = entry.mode == null ? 0L : entry.mode.periodMs;
            boolean inSlot = period > 0L
                    ? Math.floorDiv(entry.timestamp, period) == Math.floorDiv(slotMillis, period)
                    : entry.timestamp == slotMillis;
            if (!inSlot) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(describe(entry));
            listed++;
            if (limit > 0 && listed >= limit) {
                break;
            }
        }
        return listed == 0 ? status : text.toString();
    }

    private String describe(Entry entry) {
        StringBuilder line = new StringBuilder(timeFormat.format(new Date(entry.timestamp)))
                .append(' ').append(entry.call);
        if (entry.mode != null) {
            line.append(' ').append(entry.mode.label);
        }
        if (entry.direction != null) {
            line.append(' ').append(entry.direction.name());
        }
        if (entry.confirmed) {
            line.append(" confirmed");
        }
        return line.toString();
    }
}
