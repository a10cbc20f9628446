package unnamed;

/**
 * One planned transmission under a lease: the mode, the start of its slot, and the wall-clock
 * deadlines by which PTT must be confirmed and the signal must be on the air. The attempt log
 * reports how much margin each stage had left against these deadlines.
 */
public final class TxAttempt {
    public final FtMode mode;
    public final long slot;
    public final long pttDeadline;
    public final long signalDeadline;

    public TxAttempt(FtMode mode, long slot, long pttDeadline, long signalDeadline) {
        this.mode = mode;
        this.slot = slot;
        this.pttDeadline = pttDeadline;
        this.signalDeadline = signalDeadline;
    }

    @Override
    public String toString() {
        return "TxAttempt(mode=" + mode + ", slot=" + slot + ", pttDeadline=" + pttDeadline
                + ", signalDeadline=" + signalDeadline + ")";
    }
}
