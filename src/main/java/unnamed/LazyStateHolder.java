/*
 * Supplies a BackDispatcher that is built lazily on the first getState call, through a
 * SynchronizedLazy wrapped around a WorkTask given this holder; getDispatcher returns that same
 * instance.
 */
package unnamed;

public final class LazyStateHolder implements BackDispatcherOwner {
    /** The fallback run when no back handler takes the event. */
    public final Runnable source;

    public final SynchronizedLazy lazyState;

    public LazyStateHolder(Runnable client) {
        this.source = client;
        WorkTask initializer = new WorkTask(4, this);
        this.lazyState = new SynchronizedLazy(initializer);
    }

    public final BackDispatcher getState() {
        return ((LazyValue) this.lazyState.getValue()).state;
    }

    @Override
    public final BackDispatcher getDispatcher() {
        return getState();
    }
}
