package unnamed;

/**
 * The settings of a spot feed, handed to its fetcher when the feed's repository is built
 * (LogbookRepository's spot-feed form). Nothing reads a setting of it yet.
 */
public final class SpotFeedConfig {
}
