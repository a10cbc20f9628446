/*
 * Keeps the latest space-weather snapshot for one listener, loading it on one background thread
 * and pushing a SpaceWeatherState after each state change. attach starts monitoring and arms a
 * tick at each five-minute clock boundary. refresh and startRefresh launch a SpaceWeatherLoader
 * whose TimeWindow is stored in inFlight, which blocks overlapping loads. onRefreshComplete
 * applies a result only if its window is still inFlight and still current, meaning open-ended or
 * of the same generation. A connectivity change during a load marks the result not fresh and
 * forces another refresh. reset and close bump generation so late results from the other windows
 * are dropped.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SpaceWeatherMonitor implements AutoCloseable {
    public final SettingsStore owner;
    public final Platform platform;
    public final SessionAdapter dispatcher;
    public final ExecutorService executor;

    public ResultCallback4 listener;
    public SpaceWeather snapshot;
    public String statusMessage = "";
    /**
     * The load in progress, or null. An expired window counts as not running, yet makes snapshot()
     * report an error.
     */
    public TimeWindow inFlight;
    /**
     * Bumped on every online/offline change, so a finishing load can tell whether connectivity
     * changed while it ran.
     */
    public long connectivityEpoch;
    public boolean started;
    public boolean useCache;
    public boolean refreshQueued;
    public boolean internetAvailable;
    public boolean fresh;
    public volatile boolean closed;

    /**
     * Bumped by attach and reset; a window that is not open-ended and whose startTime differs is
     * stale.
     */
    public volatile long generation;
    public TaskRunnable5 scheduledTick;

    public SpaceWeatherMonitor(SettingsStore owner, Platform platform, UiPoster poster) {
        SessionAdapter adapter = new SessionAdapter(poster);
        // A single worker means queued loads run one after another.
        ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory(12));
        if (service == null) {
            RemoteDataLoader.throwIllegalMessage("Space-weather dependencies are required.");
        }
        this.owner = owner;
        this.platform = platform;
        this.dispatcher = adapter;
        this.executor = service;
    }

    public static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        if (message != null && !message.trim().isEmpty()) return message.trim();
        return throwable.getClass().getSimpleName();
    }

    public final void attach(ResultCallback4 listener) {
        if (closed) return;
        // Bumping generation here makes any load started before this attach stale unless it is
        // open-ended.
        generation++;
        this.listener = listener;
        started = true;
        refreshQueued = false;
        fresh = false;
        // Connectivity is polled once here; afterwards this class changes internetAvailable only
        // in setInternetAvailable.
        internetAvailable = checkConnectivity();
        notifyListener();
        if (!useCache) {
            if (!closed && !useCache && (inFlight == null || inFlight.expired)) startRefresh();
        } else if (internetAvailable) refresh(false);
        scheduleTick();
    }

    public final void notifyListener() {
        ResultCallback4 current = this.listener;
        if (current != null) current.onResult(snapshot());
    }

    /**
     * Returns true when a load was launched, or handed to startRefresh, even if the executor then
     * rejected it; returns false when skipped or queued.
     */
    public final boolean refresh(boolean force) {
        if (closed || !started || !internetAvailable) return false;
        if (inFlight != null && !inFlight.expired) {
            // Queue a forced refresh only when the running one cannot satisfy it.
            if (force && (inFlight.openEnded || !isCurrent(inFlight))) refreshQueued = true;
            return false;
        }
        if (!useCache) {
            refreshQueued = refreshQueued | force;
            startRefresh();
            return true;
        }
        // Skip unforced refreshes while the snapshot is under five minutes old.
        if (!force && snapshot != null && Math.max(0, Clock.source.getAsLong() - snapshot.fetchedAt) < 300_000L) return false;
        TimeWindow window = new TimeWindow(generation, connectivityEpoch, false);
        inFlight = window;
        statusMessage = "";
        notifyListener();
        try {
            executor.execute(new SpaceWeatherLoader(this, window, 0));
        } catch (RuntimeException | LinkageError e) {
            // The identity check leaves state alone if inFlight was already replaced or cleared.
            if (inFlight == window) {
                inFlight = null;
                statusMessage = "Refresh unavailable";
                notifyListener();
            }
        }
        return true;
    }

    public final void requestRefresh() {
        if (closed || !started) return;
        if (!useCache) {
            startRefresh();
            return;
        }
        // Consumes the queued flag, so a forced request that arrived mid-load is replayed as
        // forced once.
        boolean next = refreshQueued;
        refreshQueued = false;
        if (internetAvailable) refresh(next);
    }

    public final void logError(String message) {
        try {
            platform.host.logMessage(message);
        } catch (RuntimeException | LinkageError e) {
            System.err.println(message);
        }
    }

    /**
     * Polls the host without updating internetAvailable or notifying the listener.
     */
    public final boolean isInternetAvailable() {
        return checkConnectivity();
    }

    /** Tells the listener the current state, as notifyListener does. */
    public final void publishState() {
        notifyListener();
    }

    public final boolean checkConnectivity() {
        try {
            return platform.host.isConnected();
        } catch (RuntimeException | LinkageError e) {
            // A failing host check counts as offline and is logged.
            logError("Space weather connectivity check failed: " + describe(e));
            return false;
        }
    }

    public final void scheduleTick() {
        TaskRunnable5 current = scheduledTick;
        if (current != null) ((UiPoster) dispatcher.poster).cancel(current);
        scheduledTick = null;
        if (closed || !started) return;
        // Align the next tick to the next five-minute boundary.
        long now = Clock.source.getAsLong();
        // For now = 1,000,100,000: floorDiv gives 3333, the next boundary is 3334*300,000 =
        // 1,000,200,000, so the delay is 100,000 ms.
        long next = Math.max(1L, (Math.floorDiv(now, 300_000L) + 1L) * 300_000L - now);
        current = new TaskRunnable5(27, this);
        scheduledTick = current;
        ((UiPoster) dispatcher.poster).postDelayed(current, next);
    }

    public final SpaceWeatherState snapshot() {
        // An expired window, such as one whose completion could not be posted, shows as an error
        // instead of as loading.
        boolean error = inFlight != null && inFlight.expired;
        return new SpaceWeatherState(
                snapshot,
                internetAvailable,
                started && inFlight != null && !inFlight.expired,
                error ? "Refresh unavailable" : statusMessage,
                fresh
        );
    }

    public final void setInternetAvailable(boolean available) {
        if (closed || !started || internetAvailable == available) return;
        internetAvailable = available;
        // A load still running will finish with a different epoch, so it is marked not fresh and
        // triggers a forced refresh.
        connectivityEpoch++;
        fresh = false;
        statusMessage = available ? "" : "Internet unavailable";
        notifyListener();
        if (available) refresh(true);
    }

    @Override
    public final void close() {
        if (closed) return;
        closed = true;
        // reset runs before shutdownNow interrupts a running loader; any later completion fails
        // isCurrent because closed is already set.
        reset();
        executor.shutdownNow();
    }

    /** Drops the listener and any pending tick, as reset does. */
    public final void clear() {
        reset();
    }

    public final void reset() {
        // inFlight is left in place, so a running load still blocks new ones; when it completes,
        // it is found stale and calls requestRefresh.
        generation++;
        started = false;
        listener = null;
        refreshQueued = false;
        fresh = false;
        TaskRunnable5 current = scheduledTick;
        if (current != null) ((UiPoster) dispatcher.poster).cancel(current);
        scheduledTick = null;
    }

    public final void onRefreshComplete(TimeWindow window, SpaceWeather fetched, String error, boolean empty) {
        long windowEpoch = window.endTime;
        // Completions for a window other than inFlight are ignored, so only the latest launch can
        // change state.
        if (inFlight != window) return;
        inFlight = null;
        if (!isCurrent(window)) {
            requestRefresh();
            return;
        }
        // error must be non-null; success needs a valid snapshot and an empty error. empty false
        // is logged as a failed cache write, but the snapshot is still taken.
        if (fetched != null && fetched.isValid() && error.isEmpty()) {
            if (!empty) logError("Space weather cache write failed; retaining in-memory snapshot.");
            snapshot = fetched;
            // Fresh only while online and when the epoch captured at launch (window.endTime) still
            // equals connectivityEpoch.
            fresh = internetAvailable && windowEpoch == connectivityEpoch;
            statusMessage = "";
        } else {
            String value = error.isEmpty() ? "NOAA update unavailable" : error;
            statusMessage = value;
            logError("Space weather refresh failed: " + value);
        }
        notifyListener();
        if (internetAvailable && windowEpoch != connectivityEpoch) refresh(true);
    }

    /** The completion as DeferredTask3 hands it back on the UI thread. */
    public final void applyUpdate(TimeWindow window, SpaceWeather fetched, String error, boolean empty) {
        onRefreshComplete(window, fetched, error, empty);
    }

    public final boolean isCurrent(TimeWindow window) {
        return !closed && (window.openEnded || window.startTime == generation);
    }

    public final void dispatch(TimeWindow window, Runnable action) {
        try {
            ((UiPoster) dispatcher.poster).runOnUi(action);
        } catch (RuntimeException | LinkageError e) {
            // Marking the window expired lets refresh and startRefresh launch again even though
            // inFlight still holds it.
            window.expired = true;
            logError("Space weather completion dispatch failed: " + describe(e));
        }
    }

    public final void startRefresh() {
        if (closed || (inFlight != null && !inFlight.expired)) return;
        // Open-ended windows stay current across generation bumps, so their results survive reset
        // or a new attach as long as the monitor is not closed.
        TimeWindow window = new TimeWindow(generation, connectivityEpoch, true);
        inFlight = window;
        notifyListener();
        try {
            executor.execute(new SpaceWeatherLoader(this, window, 1));
        } catch (RuntimeException | LinkageError e) {
            if (inFlight == window) {
                inFlight = null;
                statusMessage = "Refresh unavailable";
                notifyListener();
            }
        }
    }
}
