package unnamed;

/**
 * What the spot-monitor MQTT session (LogbookRepository in its MQTT role, as sessionKey) posts its
 * monitor tasks through: the bridge to the activity's main thread.
 */
public final class MonitorHost {
    public final StateBridge bridge;

    public MonitorHost(StateBridge bridge) {
        this.bridge = bridge;
    }
}
