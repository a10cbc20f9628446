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
}
