package unnamed;

/** Background steps of {@link CatalogRefresher}, selected by {@code mode}:
 *  <ol>
 *    <li>mode 0 schedules the initial load via {@link CatalogRefresher#submitTask}.
 *    <li>mode 1 loads the stored catalog, then schedules a refresh when the catalog is stale and
 *        the network is available.
 *    <li>any other mode downloads the catalog and stores it.
 *  </ol> */
public final class CatalogTask implements Runnable {
	public final int mode;
	public final CatalogRefresher catalog;
	public CatalogTask(CatalogRefresher catalog, int mode) {
		this.mode = mode;
		this.catalog = catalog;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				CatalogRefresher catalog = this.catalog;
				// Setting closed under the lock lets only one initial load be scheduled. Later
				// runs, or runs after a stop, do nothing.
				synchronized (catalog) {
					if (!catalog.closed && !catalog.stopped) {
						catalog.closed = true;
						catalog.notifyListeners();
						// When submission is refused, debug is set and listeners are notified a
						// second time.
						if (!catalog.submitTask(new CatalogTask(catalog, 1), "pota-catalog-load")) {
							catalog.debug = true;
							catalog.notifyListeners();
						}
					}
				}
				return;
			}
			case 1: {
				CatalogRefresher catalog = this.catalog;{
					try {
						((PotaCatalogStore) catalog.source).refreshStatus();
					} catch(RuntimeException | LinkageError ex) {
						boolean report = false;
						synchronized (catalog) {
							if (!catalog.stopped) {
								catalog.debug = true;
								report = true;
							}
						}
						if (report) {
							catalog.reportFailure("load", ex);
							catalog.notifyListeners();
						}
						return;
					}
					synchronized (catalog) {
						if (catalog.stopped) return;
						catalog.debug = true;
						((PotaCatalogStore) catalog.source).status.isActive();
					}
					catalog.notifyListeners();
					// No refresh while the stored catalog was updated less than a day ago.
					synchronized (catalog) {
						if (!catalog.debug || catalog.stopped) return;
						final long now = Clock.SYSTEM.getAsLong();
						if (((PotaCatalogStore) catalog.source).status.isActive() && ((PotaCatalogStore) catalog.source).status.endMillis > 0L) {
							long age = now - ((PotaCatalogStore) catalog.source).status.endMillis;
							// A negative age (clock behind the update time) does not skip the refresh.
							// Updated two hours ago gives 7,200,000, under 86,400,000, so no
							// refresh.
							if (age >= 0L && age < 86400000L) return;
						}
					}
					synchronized (catalog) {
						if (catalog.stopped) return;
						if (!catalog.debug) {
							catalog.notifyListeners();
							return;
						}
						boolean online = false;
						try {
							online = ((ActivityBinding) catalog.pool.binding).isNetworkAvailable();
						} catch(RuntimeException | LinkageError ex) {
							catalog.reportFailure("connectivity check", ex);
						}
						if (!online) {
							catalog.notifyListeners();
							return;
						}
						// started admits one refresh at a time. It is set under the lock before
						// the refresh task is submitted.
						if (catalog.started) return;
						catalog.started = true;
					}
					catalog.notifyListeners();
					if (!catalog.submitTask(new CatalogTask(catalog, 2), "pota-catalog-refresh")) {
						synchronized (catalog) {
							// A refused submission clears started so a later load can try again.
							catalog.started = false;
						}
						catalog.notifyListeners();
					}
					return;
				}
			}
			default: {
				CatalogRefresher catalog = this.catalog;
				{
					try {
						PotaCatalogStore snapshot = (PotaCatalogStore) catalog.source;
						ImmutableSearchQuery fetched = catalog.options.fetchPotaParks(snapshot.status.name, snapshot.status.label);
						final long now = Clock.SYSTEM.getAsLong();
						boolean current = fetched.notModified;
						final PotaCatalogStore store = (PotaCatalogStore) catalog.source;
						String status;
						if (current) {
							store.updateMetadata(now, fetched.etag, fetched.lastModified);
							status = "Park data is current";
						} else {
							// Throwing here routes a failed store to reportFailure and suppresses
							// the completion message.
							if (!store.replaceCatalog(fetched.entries, now, fetched.etag, fetched.lastModified)) throw new IllegalStateException("downloaded park catalog could not be stored");
							status = "Park data updated";
						}
						String message = "POTA park catalog refresh complete: result=" + status + " parks=" + ((PotaCatalogStore) catalog.source).status.limit;
						try {
							catalog.reporter.accept(message);
						} catch(RuntimeException | LinkageError ignore) {
							// A failing reporter does not turn a completed refresh into a failure.
						}
					} catch(Exception | LinkageError ex) {
						catalog.reportFailure("refresh", ex);
					}
					synchronized (catalog) {
						if (catalog.stopped) return;
						// started is cleared after success or failure, unless the refresher was
						// stopped.
						catalog.started = false;
					}
					catalog.notifyListeners();
					return;
				}
			}
		}
	}
}
