package unnamed;

/**
 * Delivers a preview failure to its callback; posted to the UI thread so the callback never runs
 * on the worker that failed.
 */
public final class PreviewFailureTask implements Runnable {
    public final PreviewCallback callback;
    public final Throwable error;
    public final int kind;

    public PreviewFailureTask(PreviewCallback callback, Throwable error, int kind) {
        this.callback = callback;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        callback.onFailure(error);
    }
}
