package unnamed;

/**
 * The operator's antenna as the terrain check sees it: its height above ground and its type, coded
 * as CodeUtils.antennaTypeFromName gives it (1 horizontal wire, 2 vertical, 4 other).
 */
public final class ObserverConditions {
    public static final double DEFAULT_ANTENNA_HEIGHT_METERS = 9.0;
    public static final int DEFAULT_ANTENNA_TYPE = 4;

    public final double antennaHeightMeters;
    /**
     * The antenna type code; a vertical (2) near open water gets the sea-gain bonus in the horizon
     * score.
     */
    public final int propagationMode;

    public ObserverConditions(double antennaHeightMeters, int propagationMode) {
        // A non-finite height falls back to the default and is then held to 0.5 to 100 m; an
        // unset type (0) is the default type, as RetryPolicy does for the same two values.
        double height = Double.isFinite(antennaHeightMeters) ? antennaHeightMeters : DEFAULT_ANTENNA_HEIGHT_METERS;
        this.antennaHeightMeters = Math.max(0.5, Math.min(100.0, height));
        this.propagationMode = propagationMode == 0 ? DEFAULT_ANTENNA_TYPE : propagationMode;
    }

    /** 9 m and an antenna of type other, what a station gets before it saves its own. */
    public static ObserverConditions defaults() {
        return new ObserverConditions(DEFAULT_ANTENNA_HEIGHT_METERS, DEFAULT_ANTENNA_TYPE);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ObserverConditions)) {
            return false;
        }
        ObserverConditions that = (ObserverConditions) other;
        return Double.compare(antennaHeightMeters, that.antennaHeightMeters) == 0
                && propagationMode == that.propagationMode;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(antennaHeightMeters) * 31 + propagationMode;
    }

    @Override
    public String toString() {
        return "ObserverConditions(antennaHeightMeters=" + antennaHeightMeters + ", antennaType=" + propagationMode + ")";
    }
}
