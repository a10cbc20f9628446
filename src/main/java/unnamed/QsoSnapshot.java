package unnamed;

public final class QsoSnapshot {
    public final long timestamp;
    public final long sequence;
    public boolean complete;
    public final FtMode mode;
    public final long frequency;
    public final String kind;
    public final String label;

    public QsoSnapshot(final TxSlot slot, final long timestamp) {
        this.timestamp = timestamp;
        this.mode = slot.mode;
        this.frequency = slot.frequency;
        this.label = TxSlotTracer.automationState(slot, timestamp);
        // An active QSO takes precedence over auto CQ. Sequence is the CQ sequence whenever not in
        // a QSO, including NONE.
        this.kind = slot.inQso ? "QSO" : slot.autoCq ? "AUTO_CQ" : "NONE";
        this.sequence = slot.inQso ? slot.qsoSequence : slot.cqSequence;
    }
}
