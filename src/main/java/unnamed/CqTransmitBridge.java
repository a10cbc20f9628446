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
}
