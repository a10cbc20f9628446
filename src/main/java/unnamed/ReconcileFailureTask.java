package unnamed;

/** Delivers a reconciliation failure to its request; posted on the UI thread. */
public final class ReconcileFailureTask implements Runnable {
    public final ReconcileRequest request;
    public final Throwable error;
    public final int kind;

    public ReconcileFailureTask(ReconcileRequest request, Throwable error, int kind) {
        this.request = request;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        request.onFailure(error);
    }
}
