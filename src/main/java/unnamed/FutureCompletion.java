/*
 * Terminal job listener that hands its job to owner when cancellation is reported, and treats a
 * cause as fatal exactly when the job's handleFailure says so.
 */
package unnamed;

public final class FutureCompletion extends JobListenerNode implements ParentAwareHandler {
    public final BoolBase owner;

    public FutureCompletion(BoolBase owner) {
        this.owner = owner;
    }

    @Override
    public final boolean isFatal(Throwable cause) {
        return getJob().handleFailure(cause);
    }

    @Override
    public final boolean isTerminal() {
        return true;
    }

    @Override
    public final void handleCancellation(Throwable cause) {
        this.owner.accept(getJob());
    }
}
