package unnamed;

/**
 * A request to reconcile historical QSOs with the operator log. A request that could not even be
 * queued hears the failure on the UI thread (ActionConsumer kind 10, ReconcileFailureTask).
 */
public interface ReconcileRequest {
    void onFailure(Throwable error);
}
