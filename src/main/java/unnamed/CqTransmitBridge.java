package unnamed;

/**
 * Links a CQ transmit session to the activity side that hosts its audio and radio: the session
 * reads the host's activity, keys the radio and records transmit slots through it.
 */
public final class CqTransmitBridge {
    public final TxAudioHost host;

    public CqTransmitBridge(TxAudioHost host) {
        this.host = host;
    }

    /** The TX audio offset in Hz now set; a session armed at another offset is stale. */
    public int currentIndex() {
        return ((MainActivityBridge) host.bridge).txOffsetHz();
    }

    /** The mode whose slots the session keys in. */
    public FtMode currentSlot() {
        return ((MainActivityBridge) host.bridge).currentMode();
    }

    /** The app clock (UTC millis) the transmit slots are timed by. */
    public long currentTime() {
        return ((MainActivityBridge) host.bridge).currentTime();
    }

    /** Where the receive path stands after transmitting, read on the same app clock. */
    public RadioStateSnapshot rxPathState() {
        MainActivityBridge bridge = (MainActivityBridge) host.bridge;
        return bridge.activity.syncStateTracker.snapshot(bridge.currentTime());
    }

    /**
     * After the TX restart reset the armed slot: transmitting may resume only with a radio still
     * connected over CAT and no keyed transmission still being stopped.
     */
    public boolean resumeTransmit() {
        return host.isCatConnected() && !host.isBusy();
    }

    /** A text line of the CQ transmission (ActionConsumer3 kind 4) goes into the transmit log. */
    public void handleText(String text) {
        host.log.log(text);
    }

    /**
     * Logs that a step of the CQ transmit finished for the TX lease it held (cleared), so the
     * transmit log shows which lease the step closed.
     */
    public void reportStatus(ReleaseToken cleared, String step) {
        if (cleared == null) {
            host.logEvent(step);
            return;
        }
        host.logEvent(step + ": lease=" + cleared.id + " owner=" + cleared.kind);
    }

    /**
     * Appends the capture worker's log and then its result line to the transmit log; a worker
     * that was never created adds nothing.
     */
    public void appendTo(LookupWorker worker, StringBuilder out) {
        if (worker != null) {
            worker.appendTrace(out);
        }
    }
}
