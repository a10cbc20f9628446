package unnamed;

/**
 * The activity's location side: the engine that follows GPS and the last known positions, and the
 * bridge the location work reports through.
 */
public final class LocationServices {
    public final LocationEngine engine;
    public final MainActivityBridge bridge;

    public LocationServices(LocationEngine engine, MainActivityBridge bridge) {
        this.engine = engine;
        this.bridge = bridge;
    }
}
