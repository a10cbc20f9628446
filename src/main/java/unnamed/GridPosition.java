package unnamed;

/**
 * A position for the map tile requests: its coordinates and the region they fall in
 * (CodeUtils.classifyPoint), which decides the tile source.
 */
public final class GridPosition {
    public final double latitude;
    public final double longitude;
    public final int region;

    public GridPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.region = CodeUtils.classifyPoint(latitude, longitude);
    }

    /**
     * The Web Mercator tile row holding latitude in a grid of tiles rows (row 0 at the top),
     * kept inside the grid for latitudes beyond the projection's limit.
     */
    public static int tileRow(double latitude, int tiles) {
        double clamped = Math.max(-85.05112878d, Math.min(85.05112878d, latitude));
        double radians = Math.toRadians(clamped);
        double y = (1.0d - Math.log(Math.tan(radians) + 1.0d / Math.cos(radians)) / Math.PI) / 2.0d;
        return Math.max(0, Math.min(tiles - 1, (int) Math.floor(y * tiles)));
    }
}
