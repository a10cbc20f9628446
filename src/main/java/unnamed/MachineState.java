package unnamed;

/**
 * One reading of the TX automation at a moment: the mode and time, whether a QSO runs (its parity,
 * whether the partner has replied, its generation), whether automatic CQ is wanted (its parity,
 * whether the CQ worker runs or waits on the final CQ response, its generation), and the holds
 * that can keep the transmitter off. The slot tracer names the automation state from it.
 */
public final class MachineState {
    public final FtMode mode;
    public final long timeMs;
    public final boolean qsoActive;
    public final OperatorId qsoParity;
    public final boolean qsoReplyReceived;
    public final long qsoGeneration;
    public final boolean automationIntent;
    public final OperatorId cqParity;
    public final boolean cqWorkerActive;
    public final boolean finalCqWait;
    public final long cqGeneration;
    public final boolean operatorHold;
    public final boolean safetyHold;
    public final boolean connectionReady;

    public MachineState(FtMode mode, long timeMs,
                        boolean qsoActive, OperatorId qsoParity, boolean qsoReplyReceived, long qsoGeneration,
                        boolean automationIntent, OperatorId cqParity, boolean cqWorkerActive, boolean finalCqWait,
                        long cqGeneration,
                        boolean operatorHold, boolean safetyHold, boolean connectionReady) {
        this.mode = mode;
        this.timeMs = timeMs;
        this.qsoActive = qsoActive;
        this.qsoParity = qsoParity;
        this.qsoReplyReceived = qsoReplyReceived;
        this.qsoGeneration = qsoGeneration;
        this.automationIntent = automationIntent;
        this.cqParity = cqParity;
        this.cqWorkerActive = cqWorkerActive;
        this.finalCqWait = finalCqWait;
        this.cqGeneration = cqGeneration;
        this.operatorHold = operatorHold;
        this.safetyHold = safetyHold;
        this.connectionReady = connectionReady;
    }
}
