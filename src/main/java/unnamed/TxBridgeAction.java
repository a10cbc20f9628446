package unnamed;

/**
 * A step of a CQ transmission that runs on the activity's thread, by kind. Kind 2 follows the CAT
 * key, just before playback starts: the operating panels are redrawn so they show the CQ on air.
 */
public final class TxBridgeAction implements Runnable {
    public final CqTransmitBridge session;
    public final int kind;

    public TxBridgeAction(CqTransmitBridge session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                session.host.bridge.refreshOperatingPanels();
                return;
            default:
                throw new IllegalStateException("TxBridgeAction kind " + kind + " has no action");
        }
    }
}
