package unnamed;

/**
 * The CQ session's start event (DispatchTask kind 10), posted to the main thread like its failure
 * and stop events: the session, its start time, its limit and the start attempt it is. Running
 * it writes them to the log of the session's owner.
 */
public class ActivationRecordHolder implements Runnable {
    public final CqTransmitSession session;
    public final long startTime;
    public final long limit;
    public final int attempt;

    public ActivationRecordHolder(CqTransmitSession session, long startTime, long limit, int attempt) {
        this.session = session;
        this.startTime = startTime;
        this.limit = limit;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        ((AutoCqController) session.owner).controller.logMessage(
                "CQ session started: startedAt=" + startTime + " limit=" + limit + " attempt=" + attempt);
    }
}
