/*
 * Runs one of two release actions on a held target, chosen by mode. Mode 0 refreshes a map cache
 * manager's tile source and download queue. Any other mode clears a tile layer and its cache's
 * blocked set before redrawing.
 */
package unnamed;

public final class Releaser {

    public final int mode;
    public final AutoCloseable target;


    public Releaser(AutoCloseable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final void release() {
        switch (mode) {
            case 0 -> {
                var owner = (MapCacheManager)target;
                owner.tileSource = (MapProvider) owner.sessionState.status;
                // The queue is paused while the location updates, then turned back on only if the
                // new source is an online tile source.
                owner.downloadQueue.setActive(false);
                owner.updateLocation();
                owner.downloadQueue.setActive(owner.isOnlineTileSource());
            }
            default -> {
                var owner = (TileLayer)target;
                owner.visibleTiles.clear();
                owner.pendingTiles.clear();
                TileBitmapCache cache = owner.cache;
                // The blocked set is cleared while holding the cache's pending lock, the same
                // object other tile code can synchronize on.
                synchronized (cache.pending) {
                    cache.blocked.clear();
                }
                owner.refresh();
            }
        }
    }
}
