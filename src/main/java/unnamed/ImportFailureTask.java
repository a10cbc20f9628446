package unnamed;

/** Delivers an import failure to its request; posted on the UI thread. */
public final class ImportFailureTask implements Runnable {
    public final ImportRequest request;
    public final Throwable error;
    public final int kind;

    public ImportFailureTask(ImportRequest request, Throwable error, int kind) {
        this.request = request;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        request.onFailure(error);
    }
}
