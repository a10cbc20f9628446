package unnamed;

public final class SourceCache {
    public final Scheduler source;
    // The same database under the name the diagnostics queries read it by.
    public final Scheduler database;
    /**
     * Created with the cache and final, so never swapped for another buffer.
     */
    public final LruCache2 buffer = new LruCache2(14);

    public SourceCache(Scheduler scheduler) {
        this.source = scheduler;
        this.database = scheduler;
    }
}
