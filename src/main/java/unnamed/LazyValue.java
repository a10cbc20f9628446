package unnamed;

/**
 * What a LazyStateHolder makes on first use: the back dispatcher that its back callbacks register
 * with. The holder keeps the fallback itself (ClickHandler2 runs it when no handler is left).
 */
public final class LazyValue {
    public final LazyStateHolder holder;
    public final BackDispatcher state;

    public LazyValue(LazyStateHolder holder) {
        this.holder = holder;
        this.state = new BackDispatcher();
    }
}
