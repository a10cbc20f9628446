package unnamed;

import java.util.concurrent.Executor;

/**
 * One polled spot feed of the spot monitor. A refresh runs the feed's fetch pass on the executor;
 * loading stays set and lastFetch incomplete until that pass ends, so a fetch is never started
 * twice. stop() keeps it from fetching until start(); active and pollHandle are the application's
 * polling of the feed, which stopPolling() ends.
 */
public class SpotFeed {
    /** Where the feed's notes and state changes go: the activity's shared UI binding. */
    public static final class Reporter {
        public final ActivityBinding owner;

        public Reporter(ActivityBinding owner) {
            this.owner = owner;
        }

        public void log(String message) {
            owner.logMessage(message);
        }

        /** The feed's state changed: the screen's controls are redrawn to show it. */
        public void publishState() {
            owner.refreshControls();
        }
    }

    public final Executor executor;
    public final FeedTask fetch;
    public final Reporter reporter;
    public volatile boolean stopped;
    public volatile boolean loading;
    public volatile FetchResult lastFetch;
    public volatile boolean active;
    public volatile PollHandle pollHandle;

    public SpotFeed(Executor executor, FeedTask fetch, Reporter reporter) {
        this.executor = executor;
        this.fetch = fetch;
        this.reporter = reporter;
    }

    /** Starts a fetch now unless the feed is stopped or one is already running. */
    public void refreshNow() {
        final FetchResult result;
        synchronized (this) {
            if (stopped || loading) {
                return;
            }
            loading = true;
            result = new FetchResult();
            lastFetch = result;
        }
        try {
            executor.execute(() -> {
                try {
                    fetch.run();
                } finally {
                    finish(result);
                }
            });
        } catch (RuntimeException e) {
            // A refused submit ends the fetch at once, so the next refresh may try again.
            finish(result);
            throw e;
        }
    }

    private synchronized void finish(FetchResult result) {
        result.complete = true;
        loading = false;
    }

    public synchronized void stop() {
        stopped = true;
    }

    public synchronized void start() {
        stopped = false;
    }

    /** Ends the application's polling: the feed is stopped and its poll handle dropped. */
    public synchronized void stopPolling() {
        active = false;
        pollHandle = null;
        stopped = true;
    }
}
