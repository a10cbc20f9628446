package unnamed;

import java.io.IOException;

/**
 * The background load of a {@link RetainedCatalogCache}: the stored catalog is refreshed when it is
 * older than the cache's TTL, then the cache counts as loaded. A failure is logged as a warning and
 * leaves the loaded flag as it was; either way refreshing ends and listeners hear the new status.
 */
public final class RetainedCatalogLoadTask implements Runnable {
    public final RetainedCatalogCache cache;

    public RetainedCatalogLoadTask(RetainedCatalogCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        RetainedCatalogCache cache = this.cache;
        try {
            long now = Clock.nowMillis();
            if (cache.cacheStore.isStale(now, cache.ttlMillis)) {
                cache.cacheStore.refresh(now);
            }
            synchronized (cache) {
                cache.loaded = true;
            }
        } catch (IOException | RuntimeException | LinkageError failure) {
            cache.logWarning(cache.name + " cache load failed: " + RetainedCatalogCache.describeError(failure));
        } finally {
            synchronized (cache) {
                cache.refreshing = false;
            }
            cache.notifyListeners();
        }
    }
}
