package unnamed;

/**
 * Hands a failure to a callback on the thread it is posted to, by kind. Kind 0 tells an ADIF
 * import preview's callback that the preview could not run.
 */
public final class CallbackFailureTask implements Runnable {
    public final PreviewCallback callback;
    public final Throwable error;
    public final int kind;

    public CallbackFailureTask(PreviewCallback callback, Throwable error, int kind) {
        this.callback = callback;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                callback.onFailure(error);
                return;
            default:
                throw new IllegalStateException("CallbackFailureTask kind " + kind + " has no action");
        }
    }
}
