package unnamed;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Follows the activation catalogs' generations for the hub: it holds the subscription handles, is
 * ready once every catalog was subscribed, and publishes that state to the store. Its fields are
 * read and changed under its own lock.
 */
public final class CatalogWatcher {
    public final CatalogStore store;
    public final NetworkTask network;
    public final Clocks clock;
    public final Consumer<String> log;
    public final ArrayList<AutoCloseable> handles = new ArrayList<>();
    public boolean closed;
    public boolean ready;

    public CatalogWatcher(CatalogStore store, NetworkTask network, Clocks clock, Consumer<String> log) {
        this.store = store;
        this.network = network;
        this.clock = clock;
        this.log = log;
    }

    /** The failure's trimmed message, or its simple class name when it has none. */
    public static String describe(Throwable failure) {
        return RetainedCatalogCache.describeError(failure);
    }

    /** Hands the current readiness to the store, which tells its listeners. */
    public synchronized void publish() {
        store.publish(ready && !closed);
    }
}
