package unnamed;

public final class DeferredCompletion extends JobListener {
    public final DeferredResult delegate;

    public DeferredCompletion(DeferredResult deferred) {
        this.delegate = deferred;
    }

    @Override
    public final boolean isTerminal() {
        return false;
    }

    @Override
    public final void handleCancellation(Throwable th) {
        Object state = getJob().currentState();
        DeferredResult deferred = this.delegate;
        // A HandledFailure completes the deferred with its wrapped cause. Any other job state
        // completes it with the unwrapped value, and the th argument is not consulted.
        if (state instanceof HandledFailure) {
            deferred.complete(Contracts.wrapFailure(((HandledFailure) state).cause));
            return;
        }
        deferred.complete(DatabaseExecutor.unwrapValue(state));
    }

}
