package unnamed;

/**
 * A load of the operator log and its saved state, asked of the LogStore for one storage
 * generation. The store holds it as its pending load until the load ends or fails to be queued
 * (LogStore.release).
 */
public final class LoadRequest {
    public final long generation;
    public final String reason;

    public LoadRequest(long generation, String reason) {
        this.generation = generation;
        this.reason = reason == null ? "" : reason;
    }
}
