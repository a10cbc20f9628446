package unnamed;

/**
 * A refresh of the log storage's readiness, asked of the LogStore for one storage generation, as
 * a LoadRequest asks for a load. When the refresh cannot be queued the store marks itself not
 * ready and completes the request without data (ActionConsumer kind 7: refresh(request, null)).
 */
public final class RefreshRequest {
    public final long generation;
    public final String reason;

    public RefreshRequest(long generation, String reason) {
        this.generation = generation;
        this.reason = reason == null ? "" : reason;
    }
}
