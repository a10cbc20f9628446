package unnamed;

/**
 * The activation location cache's hold on the shared location index. A refresh asks the index
 * whether it still matches the catalogs' revisions; the index rebuilds itself when they changed.
 */
public final class ActivationLocationRepository {
    public final int kind;
    public final LocationIndex index;
    /** When the last refresh ran (0 before the first) and whether it left an index loaded. */
    public volatile long lastRefreshAt;
    public volatile boolean loaded;

    public ActivationLocationRepository(int kind, LocationIndex index) {
        this.kind = kind;
        this.index = index;
    }

    /** Brings the index up to date with the catalogs; true when an index is loaded afterwards. */
    public boolean refresh(long now) {
        boolean current = index.isCurrent(now);
        lastRefreshAt = now;
        loaded = current;
        return current;
    }
}
