package unnamed;

/**
 * A finished terrain fetch on its way to the UI thread: run there, it hands the generation, the
 * location, the profile (null when the fetch failed) and the error text ("" when complete) to
 * TerrainCacheManager.onRefreshComplete, which drops results of an older generation. kind names
 * the completion in diagnostics.
 */
public final class HorizonProfileCacheEntry implements Runnable {
    public final TerrainCacheManager manager;
    public final long generation;
    public final GeoPoint location;
    public final HorizonProfile profile;
    public final String error;
    public final int kind;

    public HorizonProfileCacheEntry(TerrainCacheManager manager, long generation, GeoPoint location,
            HorizonProfile profile, String error, int kind) {
        this.manager = manager;
        this.generation = generation;
        this.location = location;
        this.profile = profile;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        manager.onRefreshComplete(generation, location, profile, error);
    }
}
