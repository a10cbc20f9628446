package unnamed;

/**
 * What the station status line shows: the UTC label and its tier (1 good, 2 warning, else
 * neutral), the spoken description, the status text, whether the grid comes from GPS, whether a
 * manual fallback is active, and the grid's tier.
 */
public final class StatusSnapshot {
    public final String label;
    public final int tier;
    public final String utcDescription;
    public final String status;
    public final boolean autoGpsGrid;
    public final boolean manualFallback;
    public final int gridTier;

    public StatusSnapshot(String label, int tier, String utcDescription, String status,
                          boolean autoGpsGrid, boolean manualFallback, int gridTier) {
        this.label = label;
        this.tier = tier;
        this.utcDescription = utcDescription;
        this.status = status;
        this.autoGpsGrid = autoGpsGrid;
        this.manualFallback = manualFallback;
        this.gridTier = gridTier;
    }
}
