/*
 * Tracks the GPS time search and pause timing as a set of flags and timestamps changed only by
 * synchronized transition methods. beginSearch starts a search and, unless the clock is retained,
 * clears the lock and fallback state; lock records success, and timeout records a failed refresh
 * or allows fallback. notePaused and consumePauseDuration measure the time spent away, with -1
 * meaning no pause is recorded.
 */
package app.belleto.app;

/** Synchronized state of GPS time search, refresh and pause tracking. */
final class GpsTimeController {
    boolean searchInProgress;
    boolean lockedThisRun;
    boolean fallbackAllowed;
    boolean refreshRetainsClock;
    boolean refreshFailed;
    /**
     * -1 means no pause is recorded.
     */
    long pausedAtElapsedMillis = -1L;
    long lastRefreshAttemptElapsedMillis = -1L;

    synchronized void beginSearch(boolean retainClock, long attemptElapsedMillis) {
        searchInProgress = true;
        refreshRetainsClock = retainClock;
        refreshFailed = false;
        lastRefreshAttemptElapsedMillis = attemptElapsedMillis;
        if (!retainClock) {
            lockedThisRun = false;
            fallbackAllowed = false;
        }
    }

    synchronized void lock() {
        searchInProgress = false;
        lockedThisRun = true;
        fallbackAllowed = false;
        refreshRetainsClock = false;
        refreshFailed = false;
    }

    /**
     * With a retained clock the failure is recorded in refreshFailed and fallback stays off;
     * without one, fallbackAllowed is set instead. lockedThisRun is left as it was.
     */
    synchronized void timeout(boolean retainedClock) {
        searchInProgress = false;
        refreshFailed = retainedClock;
        fallbackAllowed = !retainedClock;
        refreshRetainsClock = false;
    }

    synchronized void stopSearch() {
        searchInProgress = false;
        refreshRetainsClock = false;
    }

    synchronized void allowFallback() {
        lockedThisRun = false;
        fallbackAllowed = true;
        searchInProgress = false;
        refreshRetainsClock = false;
    }

    synchronized void clearRefreshFailure() { refreshFailed = false; }

    synchronized void notePaused(long elapsedMillis) {
        pausedAtElapsedMillis = elapsedMillis;
    }

    /**
     * Returns 0 when no pause is recorded and clamps a negative span to 0. The mark is cleared, so
     * a second call returns 0. For example, paused at 10,000 with now at 130,000 gives 120,000.
     */
    synchronized long consumePauseDuration(long nowElapsedMillis) {
        if (pausedAtElapsedMillis < 0L) return 0L;
        long duration = Math.max(0L, nowElapsedMillis - pausedAtElapsedMillis);
        pausedAtElapsedMillis = -1L;
        return duration;
    }

    synchronized void clearPause() { pausedAtElapsedMillis = -1L; }

    synchronized boolean searchInProgress() { return searchInProgress; }
    synchronized boolean lockedThisRun() { return lockedThisRun; }
    synchronized boolean fallbackAllowed() { return fallbackAllowed; }
    synchronized boolean refreshRetainsClock() { return refreshRetainsClock; }
    synchronized boolean refreshFailed() { return refreshFailed; }
    synchronized long lastRefreshAttemptElapsedMillis() {
        return lastRefreshAttemptElapsedMillis;
    }
}
