/*
 * Maps a source's last successful refresh to a freshness state. No refresh gives NO_DATA and a
 * live source gives LIVE; otherwise the refresh age picks recent or stale cache.
 */
package app.belleto.app;

/** Converts a source's last completed refresh into user-visible freshness semantics. */
final class ActivitySpotFreshness {
    static final long RECENT_CACHE_MILLIS = 5L * 60L * 1_000L;

    enum State {
        NO_DATA("not yet available"),
        LIVE("live"),
        RECENT_CACHE("cached less than 5 minutes"),
        STALE_CACHE("cached 5 minutes or more");

        final String accessibilityText;

        State(String accessibilityText) { this.accessibilityText = accessibilityText; }
    }

    private ActivitySpotFreshness() {}

    static State classify(boolean sourceLive, long lastSuccessfulRefreshMillis, long nowMillis) {
        if (lastSuccessfulRefreshMillis <= 0L) return State.NO_DATA;
        if (sourceLive && lastSuccessfulRefreshMillis > 0L) return State.LIVE;
        // Example: a refresh at 1,000 with now at 300,999 gives an age of 299,999, which is
        // RECENT_CACHE, and one millisecond later it is STALE_CACHE. A clock behind the refresh
        // time clamps the age to 0.
        long age = Math.max(0L, nowMillis - lastSuccessfulRefreshMillis);
        return age < RECENT_CACHE_MILLIS ? State.RECENT_CACHE : State.STALE_CACHE;
    }
}
