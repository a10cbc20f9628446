package unnamed;

/**
 * A cached location with the target it is kept for (the point the map or a lookup centres on);
 * DispatchRunnable4 kind 26 clears the target with setTarget(null).
 */
public class CachedLocationStore {
    private GeoPoint target;

    public synchronized void setTarget(GeoPoint target) {
        this.target = target;
    }

    public synchronized GeoPoint target() {
        return target;
    }
}
