package unnamed;

/**
 * One row of the caller queue plan: the station, its last message, its tier (1 queued, 2 standby,
 * 3 final only), how long it has waited, its score, why it stands ahead of the next entry, and
 * why. key and lastActivity are kept by the queue that stores the entry.
 */
public final class QueueEntry {
    public final String callsign;
    public final String key;
    public final String detail;
    public final int status;
    public final long waitSeconds;
    public final int score;
    public final String position;
    public final String rank;
    public final String reason;
    public final boolean foxFits;
    public final boolean candidate;
    public final String statusText;
    public final boolean current;
    public int attempts;
    public long lastActivity;

    public QueueEntry(String callsign, String detail, int status, long waitSeconds, int score,
            String position, String rank, String reason, boolean foxFits, boolean candidate,
            String statusText, boolean current) {
        this.callsign = callsign == null ? "" : callsign;
        this.key = this.callsign;
        this.detail = detail == null ? "" : detail;
        this.status = status;
        this.waitSeconds = Math.max(0L, waitSeconds);
        this.score = score;
        this.position = position == null ? "" : position;
        this.rank = rank == null ? "" : rank;
        this.reason = reason == null ? "" : reason;
        this.foxFits = foxFits;
        this.candidate = candidate;
        this.statusText = statusText == null ? "" : statusText;
        this.current = current;
    }
}
