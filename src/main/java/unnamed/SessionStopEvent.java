package unnamed;

/**
 * A timing event of a session, chosen by kind. Kind 0 is the CQ session's stop, dispatched with
 * its start time and limit (CqTransmitSession.onStopped); kind 1 is posted to the radio thread
 * after a saved QSO edit with the save and follow-up durations (RadioSessionTask). Running one
 * writes its values to the log of its session's owner.
 */
public final class SessionStopEvent implements Runnable {
    public final Object session;
    public final long first;
    public final long second;
    public final int kind;

    public SessionStopEvent(Object session, long first, long second, int kind) {
        this.session = session;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CqTransmitSession cq = (CqTransmitSession) session;
                ((AutoCqController) cq.owner).controller.logMessage(
                        "CQ session stopped: startedAt=" + first + " limit=" + second);
                return;
            }
            case 1:
                ((RadioDeviceController) session).logError(
                        "QSO edit timing: saveMs=" + first + " followUpMs=" + second);
                return;
            default:
                throw new IllegalStateException("Unknown session event " + kind);
        }
    }
}
