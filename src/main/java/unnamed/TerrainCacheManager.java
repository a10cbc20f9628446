package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the terrain horizon profile around the station for the map and the takeoff card. One
 * fetch runs at a time on the terrain thread; its completion comes back on the UI thread and is
 * kept only when no newer attach, location change or close happened meanwhile (generation).
 */
public final class TerrainCacheManager implements AutoCloseable {
    public final Platform platform;
    public final UiPoster poster;
    public final ExecutorService executor;

    public FlaggedValueListener listener;
    public GeoPoint location;
    public HorizonProfile profile;
    public String statusMessage = "";
    public boolean active;
    public boolean refreshing;
    public boolean reachable;
    /** True once a profile was fetched for the current location since the last attach. */
    public boolean fresh;
    public volatile boolean closed;
    public volatile long generation;

    public TerrainCacheManager(Platform platform, UiPoster poster) {
        if (platform == null || poster == null) {
            RemoteDataLoader.throwIllegalMessage("Terrain dependencies are required.");
        }
        this.platform = platform;
        this.poster = poster;
        // Kinds outside 0 to 14 give the terrain thread.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(15));
    }

    public static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message != null && !message.trim().isEmpty()) return message.trim();
        return throwable.getClass().getSimpleName();
    }

    /**
     * Starts following a location. A kept profile for a place more than a kilometre away is
     * dropped, and a fetch starts when none is kept and the network is up.
     */
    public final void attach(GeoPoint location, FlaggedValueListener listener) {
        if (closed) return;
        generation++;
        this.listener = listener;
        this.active = true;
        this.refreshing = false;
        this.fresh = false;
        setLocationInternal(location);
        reachable = isInternetAvailable();
        publishState();
        if (reachable && this.location != null && profile == null) refresh();
    }

    /** A new station position: a profile that no longer applies is dropped and refetched. */
    public final void setLocation(GeoPoint location) {
        if (closed || !active) return;
        GeoPoint previous = this.location;
        setLocationInternal(location);
        if (previous != null && previous.equals(this.location)) return;
        // A fetch for the old position is made stale by the generation bump.
        generation++;
        refreshing = false;
        fresh = false;
        publishState();
        if (this.location != null && profile == null && isInternetAvailable()) refresh();
    }

    private void setLocationInternal(GeoPoint location) {
        this.location = location != null && location.isValid() ? location : null;
        if (profile != null && !profile.isNear(this.location)) profile = null;
    }

    /** Starts a fetch for the current location; false when one runs or nothing can be fetched. */
    public final boolean refresh() {
        if (closed || !active || location == null || refreshing) return false;
        refreshing = true;
        statusMessage = "";
        long token = generation;
        GeoPoint target = location;
        publishState();
        try {
            executor.execute(new UiUpdate(this, token, target, 21));
        } catch (RuntimeException | LinkageError e) {
            refreshing = false;
            statusMessage = "Refresh unavailable";
            reportError("Terrain refresh could not start: " + describeError(e));
            publishState();
            return false;
        }
        return true;
    }

    /**
     * The fetch's result, on the UI thread. An empty error means a complete profile; a result for
     * an older generation or another location is dropped.
     */
    public final void onRefreshComplete(long token, GeoPoint target, HorizonProfile fetched, String error) {
        if (closed || token != generation || target == null || !target.equals(location)) return;
        refreshing = false;
        if (fetched != null && error.isEmpty()) {
            profile = fetched;
            fresh = true;
            statusMessage = "";
        } else {
            String value = error.isEmpty() ? "Terrain update unavailable" : error;
            statusMessage = value;
            reportError("Terrain refresh failed: " + value);
        }
        publishState();
    }

    /** Hands a completion to the UI thread; a failed hand-off ends the fetch as failed. */
    public final void dispatch(Runnable completion) {
        try {
            poster.post(completion);
        } catch (RuntimeException | LinkageError e) {
            refreshing = false;
            reportError("Terrain completion dispatch failed: " + describeError(e));
        }
    }

    public final boolean isInternetAvailable() {
        try {
            return platform.host.isConnected();
        } catch (RuntimeException | LinkageError e) {
            reportError("Terrain connectivity check failed: " + describeError(e));
            return false;
        }
    }

    /** Tells the listener the kept profile, whether it applies here and whether it is fresh. */
    public final void publishState() {
        FlaggedValueListener current = listener;
        if (current == null) return;
        current.onSignal(state());
    }

    /** The kept profile where it applies to the followed location, and whether it is fresh. */
    public final FlaggedValue2 state() {
        boolean applies = profile != null && profile.isNear(location);
        return new FlaggedValue2(applies ? profile : null, applies, fresh);
    }

    public final void reportError(String message) {
        try {
            platform.host.logMessage(message);
        } catch (RuntimeException | LinkageError e) {
            System.err.println(message);
        }
    }

    /**
     * Stops following: the listener is dropped and a running fetch is made stale, but the executor
     * stays up so that a later attach can fetch again. The kept profile stays.
     */
    public final void clear() {
        generation++;
        active = false;
        refreshing = false;
        fresh = false;
        listener = null;
    }

    @Override
    public final void close() {
        if (closed) return;
        closed = true;
        generation++;
        active = false;
        refreshing = false;
        listener = null;
        // shutdownNow interrupts a running fetch; its completion is dropped as closed.
        executor.shutdownNow();
    }
}
