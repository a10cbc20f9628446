package unnamed;

/**
 * A request to import an ADIF file into the operator log. A request that could not even be queued
 * hears the failure on the UI thread (ActionConsumer kind 13, ImportFailureTask).
 */
public interface ImportRequest {
    void onFailure(Throwable error);
}
