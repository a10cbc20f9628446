/*
 * Context element keyed by key that carries a required initializer. Merging, lookup by key and
 * removal are delegated to BelletoUtils helpers, and folding calls the operator with the
 * accumulator and this element.
 */
package unnamed;

public final class ContextKeyElement2 implements Element {
    public final ContextKey key;
    public final SuspendModule initializer;

    public ContextKeyElement2(ContextKey key, SuspendModule initializer) {
        this.key = key;
        // Only the initializer is null-checked; a null initializer throws NullPointerException,
        // while a null key is stored as given.
        if (initializer != null) {
            this.initializer = initializer;
            return;
        }
        throw new NullPointerException();
    }

    @Override
    public final Composable merge(Composable composable) {
        return BelletoUtils.filterOrSelf(this, composable);
    }

    @Override
    public final ContextKey getKey() {
        return this.key;
    }

    @Override
    public final Object apply(Object obj, BinaryFunction operator) {
        return operator.apply(obj, this);
    }

    @Override
    public final Element observe(ContextKey key) {
        return BelletoUtils.filterIfKeyMatches(this, key);
    }

    @Override
    public final Composable then(ContextKey key) {
        return BelletoUtils.filterOrEmpty(this, key);
    }
}
