package unnamed;

/**
 * Supervises spot monitoring: the primary and secondary polled feeds, the live spot stream, an
 * optional report feed and refresh loop, and the poll that repeats while active.
 * MainActivityBridge.setSpotMonitoring switches it; refresh brings the feeds up to date.
 */
public class SpotMonitor {
    public final ScheduleHost scheduler;
    public final SpotFeed primaryFeed;
    public final SpotFeed secondaryFeed;
    public final LiveSpotStream liveStream;
    public volatile boolean active;
    public volatile Object session;
    public volatile Runnable pendingQuery;
    public Runnable pollTask;
    public ReportFeed reportFeed;
    public RefreshLoop refreshLoop;
    public FeedTask feedTask;
    public StreamTask streamTask;

    public SpotMonitor(ScheduleHost scheduler, SpotFeed primaryFeed, SpotFeed secondaryFeed,
                       LiveSpotStream liveStream) {
        this.scheduler = scheduler;
        this.primaryFeed = primaryFeed;
        this.secondaryFeed = secondaryFeed;
        this.liveStream = liveStream;
    }

    /**
     * While active, restarts stopped feeds and fetches every feed whose last fetch has ended;
     * an inactive monitor leaves its feeds alone.
     */
    public void refresh() {
        if (!active) {
            return;
        }
        refreshFeed(primaryFeed);
        refreshFeed(secondaryFeed);
    }

    private static void refreshFeed(SpotFeed feed) {
        if (feed == null) {
            return;
        }
        feed.start();
        final FetchResult last = feed.lastFetch;
        if (!feed.loading && (last == null || last.complete)) {
            feed.refreshNow();
        }
    }

    /** Runs the query held while monitoring was off, once; it is cleared before it runs. */
    public void runPendingQuery() {
        final Runnable query;
        synchronized (this) {
            query = pendingQuery;
            pendingQuery = null;
        }
        if (query != null) {
            query.run();
        }
    }
}
