package unnamed;

/**
 * Holds the bridge to the activity for a panel or transmit context that is built before it needs
 * the activity; readers reach the activity through bridge.
 */
public final class BridgeHolder {
    public final MainActivityBridge bridge;

    public BridgeHolder(MainActivityBridge bridge) {
        this.bridge = bridge;
    }
}
