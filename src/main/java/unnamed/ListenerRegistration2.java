package unnamed;

/**
 * Closing undoes one listener registration. Kinds 0 and 1 remove the key from a CatalogRefresher's
 * listeners; other kinds remove it from a CatalogCache.
 */
public final class ListenerRegistration2 implements AutoCloseable {
    public final int kind;
    public final AutoCloseable resource;
    public final Object key;

    public ListenerRegistration2(AutoCloseable closeable, Object key, int kind) {
        this.kind = kind;
        this.resource = closeable;
        this.key = key;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        switch (this.kind) {
            case 0:
                ((CatalogRefresher) this.resource).listeners.remove((SessionHolder2) this.key);
                return;
            case 1:
                ((CatalogRefresher) this.resource).listeners.remove((ResultHolder) this.key);
                return;
            case 2:
                CatalogCache cache = (CatalogCache) this.resource;
                // The dispatcher mapped to the key is also detached from the catalog's listeners. If
                // the key is already gone, closing again does nothing.
                StatusDispatcher dispatcher = (StatusDispatcher) cache.entries.remove((ValueHolder2) this.key);
                if (dispatcher != null) {
                    cache.catalog.listeners.remove(dispatcher);
                    return;
                }
                return;
            default:
                CatalogCache cache2 = (CatalogCache) this.resource;
                StatusDispatcher dispatcher2 = (StatusDispatcher) cache2.entries.remove((ValueHolder2) this.key);
                if (dispatcher2 != null) {
                    cache2.catalog.listeners.remove(dispatcher2);
                    return;
                }
                return;
        }
    }
}
