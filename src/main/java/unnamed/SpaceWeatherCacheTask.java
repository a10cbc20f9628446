/*
 * Serves three steps of a space-weather load, chosen by phase: 0 applies a cache read, 1 checks a
 * refresh result, and any other value writes the cache. Phases 0 and 1 act only while their
 * request is still the monitor's inFlight object, compared by identity, so stale results are
 * dropped. Phase 1 hands a usable result to the executor as a phase-2 task, which reports back
 * through monitor.dispatch.
 */
package unnamed;

public final class SpaceWeatherCacheTask implements Runnable {
    public final int phase;
    public final SpaceWeatherMonitor instance;
    public final TimeWindow request;
    public final SpaceWeather snapshot;
    public final String status;

    public SpaceWeatherCacheTask(SpaceWeatherMonitor instance, TimeWindow request, SpaceWeather snapshot, String status, int phase) {
        this.phase = phase;
        this.instance = instance;
        this.request = request;
        this.snapshot = snapshot;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (phase) {
            case 0: {
                SpaceWeatherMonitor monitor = this.instance;
                TimeWindow pending = monitor.inFlight;
                TimeWindow request = this.request;
                // A result for any other request is ignored entirely.
                if (pending == request) {
                    monitor.inFlight = null;
                    // inFlight is cleared either way. A request that is not current skips
                    // the cache result and goes straight on loading.
                    if (!monitor.isCurrent(request)) {
                        monitor.requestRefresh();
                    } else {
                        monitor.useCache = true;
                        // The snapshot is stored even when it is null.
                        monitor.snapshot = this.snapshot;
                        String status = this.status;
                        // A non-empty status marks a failed read; status must not be null here.
                        if (!status.isEmpty()) {
                            monitor.statusMessage = "Cache unavailable";
                            monitor.logError("Space weather cache read failed: ".concat(status));
                        }
                        // Views are notified once, and a failed notification is logged without
                        // stopping the load.
                        try {
                            monitor.notifyListener();
                        } catch (RuntimeException | LinkageError e) {
                            monitor.logError("Space weather cache notification failed: " + SpaceWeatherMonitor.describe(e));
                        }
                        monitor.requestRefresh();
                    }
                }
                return;
            }
            case 1: {
                SpaceWeatherMonitor monitor = this.instance;
                TimeWindow pending = monitor.inFlight;
                TimeWindow request = this.request;
                // Unlike phase 0, this phase leaves inFlight set.
                if (pending == request) {
                    boolean isCurrent = monitor.isCurrent(request);
                    SpaceWeather snapshot = this.snapshot;
                    String status = this.status;
                    // Only a current, complete snapshot with an empty status is worth saving;
                    // everything else finishes the refresh with false.
                    if (isCurrent && snapshot != null && snapshot.isComplete() && status.isEmpty()) {
                        try {
                            monitor.executor.execute(new SpaceWeatherCacheTask(monitor, request, snapshot, status, 2));
                        } catch (RuntimeException | LinkageError e) {
                            // If the executor refuses the task, the refresh finishes as if nothing
                            // were saved.
                            monitor.onRefreshComplete(request, snapshot, status, false);
                        }
                    } else {
                        monitor.onRefreshComplete(request, snapshot, status, false);
                    }
                }
                return;
            }
            // This phase does no inFlight check, and a request that is no longer current skips the
            // write and dispatches accepted as false.
            default:
                SpaceWeatherMonitor monitor = this.instance;
                TimeWindow request = this.request;
                SpaceWeather snapshot = this.snapshot;
                String status = this.status;
                boolean isCurrent = monitor.isCurrent(request);
                boolean accepted = false;
                if (isCurrent) {
                    try {
                        // Any RuntimeException or LinkageError from the cache write counts as not
                        // accepted, so nothing escapes the executor thread.
                        accepted = monitor.owner.saveSpaceWeather(snapshot);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                boolean accepted2 = accepted;
                // The outcome, including whether the write was accepted, goes back through
                // dispatch keyed by the request.
                monitor.dispatch(request, new DeferredTask3(monitor, request, snapshot, status, accepted2));
        }
    }
}
