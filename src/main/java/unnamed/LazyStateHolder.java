package unnamed;

public final class LazyStateHolder {
    public final Config source;

    public final SynchronizedLazy lazyState;

    public LazyStateHolder(Config client) {
        this.source = client;
        // The initializer receives this holder; getState() unwraps the lazily produced value.
        DeferredInitializer initializer = new DeferredInitializer(4, this);
        this.lazyState = new SynchronizedLazy(initializer);
    }

    public final ManagedState getState() {
        return ((LazyValue) this.lazyState.getValue()).state;
    }
}
