package unnamed;

/**
 * A logbook service (Club Log client, closeout logbook) together with the bridge its results are
 * reported through. Each user casts the service to the client it expects.
 */
public final class ServiceLink {
    public final Object service;
    public final Object bridge;

    public ServiceLink(Object service, Object bridge) {
        this.service = service;
        this.bridge = bridge;
    }
}
