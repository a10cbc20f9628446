package unnamed;

/**
 * A QSO waiting to be written to the log: the record, which side called, and the station it was
 * made from. state follows the pending card (0 review, 1 saving, 2 saved, 3 discarding); message is
 * the last save error shown on it, and linked the queue entry that the write belongs to.
 */
public final class Descriptor {
    public final QsoRecord2 record;
    public final CallDirection direction;
    public final String stationId;
    public volatile int state;
    public volatile String message;
    public Object linked;

    public Descriptor(QsoRecord2 record, CallDirection direction, String stationId) {
        this.record = record;
        this.direction = direction;
        this.stationId = stationId;
    }

    @Override
    public String toString() {
        return "Descriptor(record=" + (record == null ? null : record.recordId) + ", direction=" + direction
                + ", stationId=" + stationId + ", state=" + state + ")";
    }
}
