package unnamed;

/**
 * The refresh of a file-backed activation catalog (kind 0 the WWFF directory, kind 1 the WWBOTA
 * catalog): starts a load of the retained catalog unless one is running or the cache is closed.
 */
public final class RunTask implements Runnable {
    public final int kind;
    public final CatalogCache cache;

    public RunTask(int kind, CatalogCache cache) {
        this.kind = kind;
        this.cache = cache;
    }

    @Override
    public void run() {
        cache.catalog.startLoad();
    }
}
