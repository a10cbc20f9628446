package unnamed;

/**
 * The weather overlays of the spots map and the overlay setting each is kept under (the keys that
 * RadioOperatingController's overlay form reads at start).
 */
public enum OverlaySource {
    ALERTS("spots_nws_alerts_enabled_v1"),
    RADAR("spots_nws_radar_enabled_v1");

    public final String key;

    OverlaySource(String key) {
        this.key = key;
    }

    public static OverlaySource of(boolean radar) {
        return radar ? RADAR : ALERTS;
    }
}
