package unnamed;

/**
 * The fetcher of a spot feed: it keeps the feed's settings. LogbookRepository's spot-feed form
 * holds it beside the SpotCache it fills and the station tracker.
 */
public final class SpotFetcher {
    public final SpotFeedConfig config;

    public SpotFetcher(SpotFeedConfig config) {
        this.config = config;
    }
}
