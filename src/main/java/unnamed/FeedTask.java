package unnamed;

/** One pass of a feed supervisor: fetches the feed and publishes what it got. */
public interface FeedTask extends Runnable {
}
