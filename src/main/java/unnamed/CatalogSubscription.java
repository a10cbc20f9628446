package unnamed;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The catalog watcher's subscription to one catalog's generations, by kind in the hub's source
 * order: 2 the WWFF directory and 3 the WWBOTA catalog (their retained caches). The park and
 * summit catalogs' downloaders tell their own listeners instead.
 */
public final class CatalogSubscription {
    public final Object catalog;
    public final int kind;

    public CatalogSubscription(Object catalog, int kind) {
        this.catalog = catalog;
        this.kind = kind;
    }

    /** The program whose catalog this follows. */
    public ProgramId program() {
        switch (kind) {
            case 0:
                return ProgramId.POTA;
            case 1:
                return ProgramId.SOTA;
            case 2:
                return ProgramId.WWFF;
            default:
                return ProgramId.WWBOTA;
        }
    }

    /**
     * Registers the executor with the catalog; the returned handle takes it off again. Closing the
     * handle twice does nothing more.
     */
    public AutoCloseable subscribe(Executor executor) {
        Set<Executor> subscribers = ((CatalogCache) catalog).subscribers;
        subscribers.add(executor);
        return () -> subscribers.remove(executor);
    }
}
