package unnamed;

/**
 * Small static helpers shared by the duration arithmetic, the space-weather views and the
 * propagation maps. The class name also marks the artificial coroutine frame of
 * CoroutineDebugNames.
 */
public final class TextUtils2 {
    private TextUtils2() {
    }

    /** value limited to [min, max]. */
    public static long clampLong(long value, long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot clamp to an empty range: " + min + " > " + max);
        }
        return value < min ? min : Math.min(value, max);
    }

    /**
     * True when the space-weather state holds usable current data: a valid snapshot fetched since
     * the last connectivity change, with no error from the latest refresh. Anything else is shown
     * as retained or missing data.
     */
    public static boolean isSpaceWeatherClear(SpaceWeatherState state) {
        return state != null
                && state.fresh
                && state.errors.isEmpty()
                && state.snapshot != null
                && state.snapshot.isValid();
    }

    /**
     * Initial great-circle bearing from one point to another, in degrees clockwise from true north
     * in [0, 360). atan2 gives -180..180, so the result is shifted into the positive range.
     */
    public static double bearingDegrees(GeoPoint from, GeoPoint to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
