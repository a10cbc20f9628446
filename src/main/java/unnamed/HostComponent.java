package unnamed;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class HostComponent {
    public MainActivityBridge bridge;

    /**
     * The station's own position: the GPS fix the clock settings hold (as the HF conditions page
     * reads it), else the centre of the station grid; null when neither is known.
     */
    public GeoPoint ownPosition() {
        GpsLocation fix = bridge.activity.clockHolder.clock.clockPrefs.getGpsLocation();
        if (fix != null) {
            return new GeoPoint(fix.latitude, fix.longitude);
        }
        double[] center = PropagationHint.gridCenter(bridge.activity.stationProfile.grid());
        return center == null ? null : new GeoPoint(center[0], center[1]);
    }

    /** The operating clock's time, which every section of a station view is computed at. */
    public long currentTimeMillis() {
        return bridge.getClockMillis();
    }
}
