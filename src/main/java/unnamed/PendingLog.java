package unnamed;

/**
 * A contact waiting to be written to the log. status is 1 pending, 2 saving, 3 saved or
 * 4 discarding.
 */
public final class PendingLog {
    public static final int PENDING = 1;
    public static final int SAVING = 2;
    public static final int SAVED = 3;
    public static final int DISCARDING = 4;

    public final QsoRecord2 entry;
    public final String band;
    public final long timeMs;
    public volatile int status;

    public PendingLog(QsoRecord2 entry, String band, long timeMs, int status) {
        this.entry = entry;
        this.band = band;
        this.timeMs = timeMs;
        this.status = status;
    }
}
