package unnamed;

import android.os.SystemClock;

/**
 * The GNSS clock state shared by the GPS panel, the clock controller and the services. Readers and
 * writers hold this object's monitor. Times are elapsed-realtime milliseconds, -1 when unset.
 */
public final class GnssState {
    /** Users holding GNSS updates open; updates run while this is above zero. */
    public int holders;
    /** The GPS clock is the caller's active time source. */
    public boolean active;
    public long pausedAt = -1L;
    public long lastFixAt = -1L;
    public long startedAt = -1L;
    /** Location updates are requested. */
    public boolean tracking;
    /** A fix was staged and waits for the next slot boundary to be applied. */
    public boolean awaitingFresh;
    public boolean locked;
    public boolean timeValid;
    public int activationWatchers;
    public int pendingRequests;
    public boolean enabled;
    public boolean refreshFailed;
    public boolean acquiring;
    /**
     * The last GPS search ended without a GPS clock to keep (timed out, refused or unavailable), so
     * UTC may be entered by hand (ClockController.isGnssRefreshing); a lock clears it.
     */
    public boolean refreshing;

    /** A staged fix was applied to the clock: the GPS time is locked and valid from now. */
    public final synchronized void markApplied() {
        awaitingFresh = false;
        locked = true;
        timeValid = true;
        acquiring = false;
        refreshing = false;
        refreshFailed = false;
        lastFixAt = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the tracking session. With keepClock the GPS time stays the active source; without it
     * the lock and the validity of the time are dropped as well.
     */
    public final synchronized void finish(boolean keepClock) {
        tracking = false;
        awaitingFresh = false;
        acquiring = false;
        refreshing = !keepClock;
        pendingRequests = 0;
        if (!keepClock) {
            active = false;
            locked = false;
            timeValid = false;
        }
    }

    /** True once a fix has given the clock a valid GPS time. */
    public final synchronized boolean hasFix() {
        return locked && timeValid && lastFixAt >= 0L;
    }

    /** Drops what earlier fixes left, before a fresh fix is applied. */
    public final synchronized void clear() {
        awaitingFresh = false;
        locked = false;
        timeValid = false;
        refreshFailed = false;
        pendingRequests = 0;
        pausedAt = -1L;
    }
}
