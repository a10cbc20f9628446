package unnamed;

import java.util.concurrent.CompletableFuture;

/**
 * The future behind a callback-completed operation: completed once with a value or a failure, or
 * cancelled. Its text names the owner, so a future that never completes can be traced to it.
 */
public final class CompleterDescriber extends CompletableFuture<Object> {
    public final WeakCancelableFuture owner;

    public CompleterDescriber(WeakCancelableFuture owner) {
        this.owner = owner;
    }

    public boolean set(Object value) {
        return complete(value);
    }

    public boolean setException(Throwable failure) {
        return completeExceptionally(failure);
    }

    @Override
    public String toString() {
        return super.toString() + " for " + owner.getClass().getSimpleName();
    }
}
