package unnamed;

/**
 * The single row that records which session the runtime last ran and when.
 */
public final class OperatorRuntimeState {
    public final long id;
    public final String sessionId;
    public final long updatedAtMillis;

    public OperatorRuntimeState(long id, String sessionId, long updatedAtMillis) {
        this.id = id;
        this.sessionId = sessionId;
        this.updatedAtMillis = updatedAtMillis;
    }
}
