package unnamed;

/**
 * One fetch of a spot feed as the feed keeps it until the next one: complete once the fetch has
 * ended, whether it brought spots or failed, so a new fetch is started only after it.
 */
public class FetchResult {
    public volatile boolean complete;
}
