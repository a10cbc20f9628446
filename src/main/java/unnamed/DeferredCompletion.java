/*
 * Job listener that completes a CompletionSource with the job's final state when
 * handleCancellation runs.
 */
package unnamed;

public final class DeferredCompletion extends JobListener {
    public final CompletionSource delegate;

    public DeferredCompletion(CompletionSource deferred) {
        this.delegate = deferred;
    }

    @Override
    public final boolean isTerminal() {
        return false;
    }

    @Override
    public final void handleCancellation(Throwable th) {
        Object state = getJob().getState();
        CompletionSource deferred = this.delegate;
        // A handled failure completes the delegate with a Failure wrapping its cause, rather than
        // with the failure object itself.
        if (state instanceof HandledFailure) {
            deferred.complete(new Failure(((HandledFailure) state).cause));
            return;
        }
        // The job keeps its final value unboxed, so the state is the value.
        deferred.complete(state);
    }

}
