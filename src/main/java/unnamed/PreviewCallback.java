package unnamed;

/**
 * Receives the outcome of an ADIF import preview on the UI thread; a preview that could not run
 * (for example because its queue refused it) arrives as a failure.
 */
public interface PreviewCallback {
    void onFailure(Throwable error);
}
