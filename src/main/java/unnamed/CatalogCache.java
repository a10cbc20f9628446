/*
 * Pairs a concurrent entry map with one retained catalog cache. Two constructors build it; they
 * differ in the catalog's label, its cache name, its refresh period and the kind codes passed to
 * its helper objects. Closing clears the entries and then closes the catalog.
 */
package unnamed;

import app.belleto.app.CatalogImporter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

public final class CatalogCache implements AutoCloseable {
	public final int mode;
	public final ConcurrentHashMap entries;
	public final RetainedCatalogCache catalog;
	/** The catalog watcher's executors that follow this catalog (CatalogSubscription kinds 2 and 3). */
	public final CopyOnWriteArraySet<Executor> subscribers = new CopyOnWriteArraySet<>();

	public CatalogCache(final CatalogImporter catalogImporter, final ReferenceListReader referenceListReader, final CatalogHandler catalogHandler, final CatalogListener catalogListener, final SpotClient spotClient, final ConsumerCallback consumerCallback, final byte b) {
		// Mode 1 is the WWFF directory, and its period of 86400000 ms is one day.
		this.mode = 1;
		this.entries = new ConcurrentHashMap();
		this.catalog = new RetainedCatalogCache("WWFF directory", "wwff-catalog", 86400000L, new ReferenceListUpdater(3, catalogImporter, referenceListReader), new DeviceController(9, catalogHandler), new DeviceController(10, catalogListener), new RemoteDataLoader(14, spotClient), new DeviceController(11, consumerCallback));
	}

	@Override
	public final void close() {
		// In both modes the entries are cleared before the catalog is closed.
		switch(this.mode) {
			default: {
				this.entries.clear();
				this.catalog.close();
				return;
			}
			case 0: {
				this.entries.clear();
				this.catalog.close();
				return;
			}
		}
	}
	
	public CatalogCache(final CatalogImporter catalogImporter, final ReferenceListReader referenceListReader, final CatalogHandler catalogHandler, final CatalogListener catalogListener, final SpotClient spotClient, final ConsumerCallback consumerCallback) {
		// Mode 0 is the WWBOTA catalog, with a period of 604800000 ms, which is seven days.
		this.mode = 0;
		this.entries = new ConcurrentHashMap();
		this.catalog = new RetainedCatalogCache("WWBOTA catalog", "wwbota-catalog", 604800000L, new ReferenceListUpdater(2, catalogImporter, referenceListReader), new DeviceController(6, catalogHandler), new DeviceController(7, catalogListener), new RemoteDataLoader(13, spotClient), new DeviceController(8, consumerCallback));
	}
}
