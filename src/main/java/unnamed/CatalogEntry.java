package unnamed;

/**
 * A stored entry of the callsign catalog: the call, how long it applies (TIMED, ACTIVATION or
 * PERMANENT), when it expires and the activation it belongs to.
 */
public final class CatalogEntry {
    public final long expiresAt;
    public final String callsign;
    public final String scope;
    public final String activation;

    public CatalogEntry(long expiresAt, String callsign, String scope, String activation) {
        this.expiresAt = expiresAt;
        this.callsign = callsign;
        this.scope = scope;
        this.activation = activation;
    }
}
