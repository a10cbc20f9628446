package unnamed;

/**
 * The QSO session at one moment: whether a contact is active, its exchange state, the slot parity
 * it listens on, the session's exchange number, the next message it would send (null when idle)
 * and how many ticks the session has seen.
 */
public final class QsoStatus {
    public final boolean active;
    public final QsoState state;
    public final OperatorId listenBand;
    public final long sequence;
    public final SpotRecord next;
    public final long tickCount;

    public QsoStatus(boolean active, QsoState state, OperatorId listenBand, long sequence, SpotRecord next,
                     long tickCount) {
        this.active = active;
        this.state = state;
        this.listenBand = listenBand;
        this.sequence = sequence;
        this.next = next;
        this.tickCount = tickCount;
    }
}
