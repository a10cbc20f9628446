package unnamed;

/**
 * All three text fields go through normalizeUpper before they are stored.
 */
public final class ModeSettings {
    public final String name;
    public final String callSign;
    public final String grid;
    public final FtMode mode;
    public final int retries;
    public final boolean enabled;
    public final int maxResults;
    public final int maxDepth;

    public ModeSettings(String name, String callSign, String grid,
                 FtMode mode, int retries, boolean enabled,
                 int maxResults, int maxDepth) {
        this.name = RuntimeServiceHub.normalizeUpper(name);
        this.callSign = RuntimeServiceHub.normalizeUpper(callSign);
        this.grid = RuntimeServiceHub.normalizeUpper(grid);
        // A null mode falls back to FT8. Retries are stored as given, with no bounds applied.
        this.mode = mode != null ? mode : FtMode.FT8;
        this.retries = retries;
        this.enabled = enabled;
        // The bounds passed here are 1 to 100 for results and 1 to 20 for depth.
        this.maxResults = RuntimeServiceHub.clamp(maxResults, 1, 100);
        this.maxDepth = RuntimeServiceHub.clamp(maxDepth, 1, 20);
    }
}
