package unnamed;

/**
 * One activation catalog as the hub keeps it: its location set, what refreshes it (the park and
 * summit downloaders' first task, or a RunTask), the catalog itself and the subscription to its generations (null
 * when the catalog has no updater).
 */
public final class CatalogSource {
    public final LocationSet locations;
    public final Object refresh;
    public final Object catalog;
    public final CatalogSubscription subscription;

    public CatalogSource(LocationSet locations, Object refresh, Object catalog, CatalogSubscription subscription) {
        this.locations = locations;
        this.refresh = refresh;
        this.catalog = catalog;
        this.subscription = subscription;
    }
}
