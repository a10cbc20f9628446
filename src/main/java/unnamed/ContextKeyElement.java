/*
 * A context element that answers to one shared key. Key lookup and combination are delegated to
 * BelletoUtils helpers, passing this element, and apply folds by calling the operation once with
 * it.
 */
package unnamed;

public final class ContextKeyElement implements Element {
    public final ContinuationDispatcher element;

    public ContextKeyElement(ContinuationDispatcher element) { this.element = element; }

    /**
     * Static, so every instance reports the same key.
     */
    public static final Frame key = new Frame(27);

    @Override
    public final Composable then(ContextKey key) { return BelletoUtils.filterOrEmpty(this, key); }

    @Override
    public final ContextKey getKey() { return key; }

    @Override
    public final Object apply(Object initial, BinaryFunction operation) { return operation.apply(initial, this); }

    @Override
    public final Composable merge(Composable context) { return BelletoUtils.filterOrSelf(this, context); }

    @Override
    public final Element observe(ContextKey key) { return BelletoUtils.filterIfKeyMatches(this, key); }
}
