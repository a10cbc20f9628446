package unnamed;

/**
 * One row of the QSO timeline table: when it happened, the transaction it belongs to, the
 * direction (sent or received) and the text.
 */
public final class ActivityEvent {
    public final long id;
    public final long timestampMillis;
    public final String transactionId;
    public final String direction;
    public final String text;
    // The time and text under the names the timeline export reads them by.
    public final long atMillis;
    public final String detail;

    public ActivityEvent(long id, long timestampMillis, String transactionId, String direction, String text) {
        this.id = id;
        this.timestampMillis = timestampMillis;
        this.transactionId = transactionId;
        this.direction = direction;
        this.text = text;
        this.atMillis = timestampMillis;
        this.detail = text;
    }
}
