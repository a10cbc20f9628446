/*
 * Runs the summit catalog's background work as three chained steps chosen by kind. Kind 0 marks
 * the refresher started and queues a kind 1 task. Kind 1 reloads the stored state and, when a
 * refresh is due and the network is up, queues a kind 2 task. Kind 2 downloads and stores the
 * catalog. In this class the shared refresher's started, loaded, refreshing and closed flags are
 * read and written only under its monitor, listeners are notified after each change, and a closed
 * refresher makes a step return at its next check of closed.
 */
package unnamed;

/** One background step of the SOTA summit catalog: scheduling the load, loading, or refreshing. */
public final class CatalogRefreshTask implements Runnable {
    /** 0 schedules the load, 1 loads the stored catalog, anything else refreshes it from the network. */
    public final int kind;
    public final CatalogRefresher refresher;

    public CatalogRefreshTask(CatalogRefresher refresher, int kind) {
        this.kind = kind;
        this.refresher = refresher;
    }

    /**
     * Reloads the store, then decides under the lock whether a network refresh is due. A failed
     * reload is reported but still sets loaded, so the load counts as finished, and no refresh is
     * attempted.
     */
    private void load() {
        CatalogRefresher refresher = this.refresher;
        Throwable failure = null;
        try {
            ((CatalogStateHolder) refresher.store).refresh();
        } catch (RuntimeException | LinkageError e) {
            failure = e;
        }
        if (failure != null) {
            synchronized (refresher) {
                if (refresher.closed) {
                    return;
                }
                refresher.loaded = true;
            }
            refresher.reportFailure("load", failure);
            refresher.notifyListeners();
            return;
        }
        synchronized (refresher) {
            if (refresher.closed) {
                return;
            }
            refresher.loaded = true;
            ((ActivityWindow) ((CatalogStateHolder) refresher.store).state).isActive();
        }
        refresher.notifyListeners();
        // This runs in its own locked block after listeners heard of the load. Example: a session
        // started 3,600,000 ms (one hour) before now gives an age below 86,400,000, so no refresh
        // is queued. A start time later than now gives a negative age, and a start time of 0 or
        // less skips the test; in both cases the refresh goes ahead.
        synchronized (refresher) {
            if (!refresher.loaded || refresher.closed) {
                return;
            }
            CatalogStateHolder holder = (CatalogStateHolder) refresher.store;
            long now = Clock.wallClock.getAsLong();
            ActivityWindow state = (ActivityWindow) holder.state;
            if (state.isActive()) {
                // The session's start time is the time of the last check (updateLastSession).
                long checked = state.startMillis;
                if (checked > 0L) {
                    long age = now - checked;
                    // Skip the refresh when the catalog was checked within the last day.
                    if (age >= 0L && age < 86400000L) {
                        return;
                    }
                }
            }
        }
        synchronized (refresher) {
            if (refresher.closed) {
                return;
            }
            if (!refresher.loaded) {
                refresher.notifyListeners();
                return;
            }
            boolean online;
            try {
                // A failing connectivity check is reported and treated as offline, so the refresh
                // is skipped instead of the task failing.
                online = ((ActivityBinding) refresher.network.binding).isNetworkAvailable();
            } catch (RuntimeException | LinkageError e) {
                refresher.reportFailure("connectivity check", e);
                online = false;
            }
            if (!online) {
                refresher.notifyListeners();
                return;
            }
            // refreshing is tested and set under the same lock, so two loads cannot both queue a
            // refresh. When one is already running this returns without notifying.
            if (refresher.refreshing) {
                return;
            }
            refresher.refreshing = true;
        }
        refresher.notifyListeners();
        // If the task is refused, the flag is cleared so a later load can try again, and listeners
        // see the change.
        if (!refresher.submitTask(new CatalogRefreshTask(refresher, 2), "sota-catalog-refresh")) {
            synchronized (refresher) {
                refresher.refreshing = false;
            }
            refresher.notifyListeners();
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // started is tested and set under the lock, so only the first kind 0 task queues a
            // load. If the load cannot be submitted, loaded is set anyway so the refresher does
            // not stay started but never loaded.
            case 0: {
                CatalogRefresher refresher = this.refresher;
                synchronized (refresher) {
                    if (!refresher.started && !refresher.closed) {
                        refresher.started = true;
                        refresher.notifyListeners();
                        if (!refresher.submitTask(new CatalogRefreshTask(refresher, 1), "sota-catalog-load")) {
                            refresher.loaded = true;
                            refresher.notifyListeners();
                        }
                    }
                }
                return;
            }
            case 1:
                load();
                return;
            // The store's generation is bumped, and its BatchWriter, closed by try-with-resources,
            // receives the download through an ActionDispatcher. The request carries the stored
            // session's name and label.
            default: {
                CatalogRefresher refresher = this.refresher;
                try {
                    // name and label of the stored session hold its ETag and Last-Modified values.
                    ActivityWindow state = (ActivityWindow) ((CatalogStateHolder) refresher.store).state;
                    String result;
                    try (BatchWriter writer = ((CatalogStateHolder) refresher.store).bumpGeneration()) {
                        LookupRequest download = refresher.gateway.fetchSotaSummits(
                                state.name, state.label, new ActionDispatcher(23, writer));
                        long now = Clock.wallClock.getAsLong();
                        // With download.enabled set, no rows are committed. Only the session is
                        // updated with the new time and the response's two names, under the
                        // holder's lock and only while the session is active.
                        if (download.enabled) {
                            CatalogStateHolder holder = (CatalogStateHolder) refresher.store;
                            synchronized (holder) {
                                if (((ActivityWindow) holder.state).isActive()) {
                                    ((CatalogRepository) holder.owner).updateLastSession(now,
                                            download.primaryName, download.secondaryName);
                                    holder.refresh();
                                }
                            }
                            result = "Summit data is current";
                        } else {
                            // A count mismatch or a failed commit throws, so the stored state is
                            // not replaced and the failure is reported.
                            if (download.limit != writer.version
                                    || !writer.tryCommit(now, download.primaryName, download.secondaryName)) {
                                throw new IllegalStateException("downloaded summit catalog could not be stored");
                            }
                            CatalogStateHolder holder = (CatalogStateHolder) refresher.store;
                            holder.refresh();
                            result = "Summit data updated";
                        }
                    }
                    String message = "SOTA summit catalog refresh complete: result=" + result + " summits="
                            + ((ActivityWindow) ((CatalogStateHolder) refresher.store).state).limit;
                    try {
                        refresher.reporter.accept(message);
                    } catch (RuntimeException | LinkageError ignored) {
                        // Status reporting is best effort.
                    }
                } catch (Exception | LinkageError e) {
                    refresher.reportFailure("refresh", e);
                }
                // On a closed refresher, refreshing is left set and no listener is notified.
                synchronized (refresher) {
                    if (refresher.closed) {
                        return;
                    }
                    refresher.refreshing = false;
                }
                refresher.notifyListeners();
                return;
            }
        }
    }
}
