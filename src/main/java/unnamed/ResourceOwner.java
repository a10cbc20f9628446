/*
 * Base class giving subclasses a registry and a one-shot releaseAll that closes what the registry
 * holds.
 */
package unnamed;

import java.util.Iterator;

public abstract class ResourceOwner {

    public final ResourceRegistry registry = new ResourceRegistry();

    public final void releaseAll() {
        ResourceRegistry registry = this.registry;
        if (registry.closed) {
            return;
        }
        // The closed flag is set before the lock is taken, so later calls return at once. The
        // owner map's values are closed but the map is not emptied, while outputs is cleared.
        registry.closed = true;
        synchronized (registry.cache) {
            Iterator it1 = registry.owner.values().iterator();
            while (it1.hasNext()) {
                ResourceRegistry.closeUnchecked((AutoCloseable)it1.next());
            }
            Iterator it2 = registry.outputs.iterator();
            while (it2.hasNext()) {
                ResourceRegistry.closeUnchecked((AutoCloseable)it2.next());
            }
            registry.outputs.clear();
        }
    }
}
