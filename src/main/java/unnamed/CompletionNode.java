package unnamed;

/**
 * Node attached to a job's state. resolve detaches it, and subclasses decide whether it is
 * terminal and how cancellation is handled.
 */
public abstract class CompletionNode extends Node implements ErrorListener, Completion {
    public BoolBase job;

    /**
     * Detaches this node from its job, so it runs no more. The job keeps its nodes under its own
     * lock, so removing is done there.
     */
    public final void resolve() {
        getJob().removeNode(this);
    }

    /** Releasing the handle of a registered node detaches the node. */
    @Override
    public void dispose() {
        resolve();
    }

    @Override
    public final boolean isCancellable() {
        return true;
    }

    @Override
    public final SentinelValue getHandle() {
        return null;
    }

    public BoolBase getParent() {
        return getJob();
    }

    /**
     * job must be assigned before use; reading it earlier fails as an unset late-initialised
     * property does.
     */
    public final BoolBase getJob() {
        BoolBase job = this.job;
        if (job != null) {
            return job;
        }
        throw new IllegalStateException("lateinit property job has not been initialized");
    }

    @Override // java.lang.Object
    public final String toString() {
        return getClass().getSimpleName() + '@' + CallsignFormatter.hexAddress(this) + "[job@" + CallsignFormatter.hexAddress(getJob()) + ']';
    }

    public abstract boolean isTerminal();

    public abstract void handleCancellation(Throwable cause);
}
