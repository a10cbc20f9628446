package unnamed;

/**
 * The catalog caches' fetch scheduler: DeviceController kinds 6 and 9 hand their download jobs to
 * this network task, which runs them on the network I/O queue.
 */
public final class CatalogHandler {
    public final NetworkTask service;

    public CatalogHandler(final NetworkTask service) {
        this.service = service;
    }
}
