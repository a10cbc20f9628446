package unnamed;

/**
 * Holds the receive audio monitor of the radio's operating controller (its monitorHolder slot).
 * The monitor is replaced when the audio input changes, so readers take it from here each time
 * instead of keeping their own reference.
 */
public final class MonitorHolder {
    public volatile Object monitor;

    public MonitorHolder(Object monitor) {
        this.monitor = monitor;
    }
}
