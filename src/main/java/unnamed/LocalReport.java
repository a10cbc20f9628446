package unnamed;

import java.util.Locale;

/**
 * The signal report of the current QSO as this station holds it: what was sent, what was
 * received, and when the last of them changed. The operating card colours states 1 to 3 as held
 * and shows describe(...) on its report line; state 0 has no report and describes as null, so the
 * card falls back to its own placeholder.
 */
public final class LocalReport {
    public static final int NONE = 0;
    public static final int SENT = 1;
    public static final int RECEIVED = 2;
    public static final int EXCHANGED = 3;

    /** No report held; the value a snapshot shows before any report is sent or received. */
    public static final LocalReport EMPTY = new LocalReport(NONE, null, null, 0L);

    public final int state;
    public final String sent;
    public final String received;
    /** When the report last changed, on the app's UTC clock; 0 when unknown. */
    public final long updatedAt;

    public LocalReport(int state, String sent, String received, long updatedAt) {
        this.state = state;
        this.sent = sent;
        this.received = received;
        this.updatedAt = updatedAt;
    }

    /** The report after one more is sent; a received one already held makes it exchanged. */
    public LocalReport withSent(String report, long now) {
        return new LocalReport(received != null ? EXCHANGED : SENT, report, received, now);
    }

    /** The report after one is received; a sent one already held makes it exchanged. */
    public LocalReport withReceived(String report, long now) {
        return new LocalReport(sent != null ? EXCHANGED : RECEIVED, sent, report, now);
    }

    /**
     * The report line: the reports held, how long ago the last changed, and the station they
     * were exchanged with when the context names one. Null when no report is held.
     */
    public String describe(long nowMillis, Object context) {
        String text;
        switch (state) {
            case SENT:
                text = "SENT " + sent;
                break;
            case RECEIVED:
                text = "RCVD " + received;
                break;
            case EXCHANGED:
                text = "SENT " + sent + " / RCVD " + received;
                break;
            default:
                return null;
        }
        if (context != null) {
            String with = context.toString().trim();
            if (!with.isEmpty()) {
                text = text + " \u00b7 " + with.toUpperCase(Locale.US);
            }
        }
        if (updatedAt > 0L && nowMillis >= updatedAt) {
            long seconds = (nowMillis - updatedAt) / 1000L;
            text = text + (seconds < 60L ? " \u00b7 " + seconds + "s ago" : " \u00b7 " + (seconds / 60L) + "m ago");
        }
        return text;
    }
}
