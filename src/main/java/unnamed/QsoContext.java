package unnamed;

/**
 * What the decoder is told about the QSO in progress: the call being worked, the exchange step,
 * the receive and transmit audio offsets and how many messages of that call are already known.
 */
public final class QsoContext {
    public final String call;
    public final int step;
    public final int rxOffsetHz;
    public final int txOffsetHz;
    public final int historyCount;

    private QsoContext(String call, int step, int rxOffsetHz, int txOffsetHz, int historyCount) {
        this.call = call;
        this.step = step;
        this.rxOffsetHz = rxOffsetHz;
        this.txOffsetHz = txOffsetHz;
        this.historyCount = historyCount;
    }

    /** Without an active call there is no step and no history to pass on. */
    public static QsoContext of(String call, int step, int rxOffsetHz, int txOffsetHz, int historyCount) {
        String normalized = call == null ? "" : call.trim();
        if (normalized.isEmpty()) {
            return new QsoContext("", 0, rxOffsetHz, txOffsetHz, 0);
        }
        return new QsoContext(normalized, Math.max(0, step), rxOffsetHz, txOffsetHz, Math.max(0, historyCount));
    }

    public boolean hasCall() {
        return !call.isEmpty();
    }
}
