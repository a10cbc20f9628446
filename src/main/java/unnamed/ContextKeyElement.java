package unnamed;

/**
 * Single-entry context element: the key is static, so every instance answers to the same key, and
 * fold applies the operation to this element once.
 */
public final class ContextKeyElement implements Element {
    public final ContinuationDispatcher element;

    public ContextKeyElement(ContinuationDispatcher element) { this.element = element; }

    public static final Frame key = new Frame(27);

    @Override
    public final ContextSet minusKey(Wrapper key) { return CursorUtil.filterOrEmpty(this, key); }

    @Override
    public final Wrapper getKey() { return key; }

    @Override
    public final Object fold(Object initial, SuspendFunction operation) { return operation.apply(initial, this); }

    @Override
    public final ContextSet plus(ContextSet context) { return CursorUtil.filterOrSelf(this, context); }

    @Override
    public final Element get(Wrapper key) { return CursorUtil.filterIfKeyMatches(this, key); }
}
