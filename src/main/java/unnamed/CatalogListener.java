package unnamed;

/**
 * The file-backed catalog caches' view of the network (DeviceController kinds 7 and 10): the
 * catalog network log, which also tells whether a download can be tried now.
 */
public final class CatalogListener {
    public final NetworkLog network;

    public CatalogListener(final NetworkLog network) {
        this.network = network;
    }
}
