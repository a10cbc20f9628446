package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The activation catalogs' shared state: the location sets of every program, and whether all
 * catalogs are subscribed and ready. Listeners hear each published state.
 */
public final class CatalogStore {
    public final List locationSets;
    public volatile boolean ready;
    public final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    public CatalogStore(List locationSets) {
        this.locationSets = locationSets;
    }

    /** Keeps the state and tells every listener; a failing listener does not stop the others. */
    public void publish(boolean ready) {
        this.ready = ready;
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
