package unnamed;

/**
 * What a LazyStateHolder makes on first use: the back dispatcher that its back callbacks register
 * with. The dispatcher gets the holder's fallback, which runs when no handler is left.
 */
public final class LazyValue {
    public final LazyStateHolder holder;
    public final BackDispatcher state;

    public LazyValue(LazyStateHolder holder) {
        this.holder = holder;
        this.state = new BackDispatcher();
        // A back event that no handler takes runs the holder's fallback.
        this.state.fallback = holder.source;
    }
}
