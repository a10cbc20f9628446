package unnamed;

/**
 * What an RX response decision asks for: answer a decoded CQ, refresh the queue, report the
 * spot.
 */
public final class RxApplyFlags {
    public final boolean answerCq;
    public final boolean refreshQueue;
    public final boolean reportSpot;

    public RxApplyFlags(boolean answerCq, boolean refreshQueue, boolean reportSpot) {
        this.answerCq = answerCq;
        this.refreshQueue = refreshQueue;
        this.reportSpot = reportSpot;
    }
}
