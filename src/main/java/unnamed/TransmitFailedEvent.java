package unnamed;

/**
 * The CQ session's transmit failure (CqTransmitSession.handleTransmitError), dispatched like its
 * stop event with the session's start time and limit. Running it puts the reason on the status
 * line of the session owner's host and logs it with the session's timing.
 */
public final class TransmitFailedEvent implements Runnable {
    public final CqTransmitSession session;
    public final long startTime;
    public final long limit;
    public final String reason;

    public TransmitFailedEvent(CqTransmitSession session, long startTime, long limit, String reason) {
        this.session = session;
        this.startTime = startTime;
        this.limit = limit;
        this.reason = reason;
    }

    @Override
    public final void run() {
        ReceiveHostAdapter host = ((AutoCqController) session.owner).controller;
        host.showStatus(reason);
        host.logMessage("CQ session failed: startedAt=" + startTime + " limit=" + limit);
    }
}
