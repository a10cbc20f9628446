package unnamed;

/**
 * The terrain horizon toward one bearing: the highest apparent elevation angle in degrees, the
 * score it gives the path, a short description of what blocks it, and the sample distances (km)
 * with the elevation angles seen at each.
 */
public final class HorizonResult {
    public final double elevation;
    public final int score;
    public final String description;
    public final double[] distancesKm;
    public final double[] sector;

    public HorizonResult(double elevation, int score, String description, double[] distancesKm, double[] sector) {
        this.elevation = elevation;
        this.score = score;
        this.description = description;
        this.distancesKm = distancesKm;
        this.sector = sector;
    }
}
