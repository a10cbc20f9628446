package unnamed;

public final class CqTransmitSession {
    public final long limit;
    public final Object owner;
    public final long startTime;

    /**
     * The owner must be an AutoCqController. A session built with the ClockSource constructor
     * fails the cast here and in onStopped. The failure and stop events run on the main thread,
     * where their status and log lines belong.
     */
    public void handleTransmitError(Exception ex) {
        String reason = "CQ transmit failed: " + ex.getMessage();
        CqTransmitSession session = this;
        AutoCqController autoCqController = (AutoCqController) this.owner;
        ReceiveHostAdapter receiveHostAdapter = autoCqController.controller;
        long start = this.startTime;
        long max = this.limit;
        receiveHostAdapter.activity.uiPoster.post(new TransmitFailedEvent(session, start, max, reason));
    }

    public void onStopped(int completedCount, int effectiveLimit, String stopReason, boolean userInitiated) {
        // All stop details go only to the log. The dispatched event carries the start time, the
        // limit and a fixed 0.
        String reason = "CQ session stop: completedCount=" + completedCount + " effectiveLimit=" + effectiveLimit + " reason='" + stopReason + "' interrupted=" + userInitiated;
        CqTransmitSession session = this;
        AutoCqController autoCqController = (AutoCqController) this.owner;
        ReceiveHostAdapter receiveHostAdapter = autoCqController.controller;
        receiveHostAdapter.logMessage(reason);
        long start = this.startTime;
        long max = this.limit;
        receiveHostAdapter.activity.uiPoster.post(new SessionStopEvent(session, start, max, 0));
    }

    /**
     * The two constructors take their arguments in different orders; only the owner type tells
     * them apart.
     */
    public CqTransmitSession(long startTime, ClockSource clockSource, long limit) {
        this.owner = clockSource;
        this.startTime = startTime;
        this.limit = limit;
    }

    public CqTransmitSession(AutoCqController autoCqController, long startTime, long limit) {
        this.owner = autoCqController;
        this.startTime = startTime;
        this.limit = limit;
    }
}
