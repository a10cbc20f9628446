/*
 * A context element that is the only entry under one shared static key. The then, merge and
 * observe methods each pass this element and their argument to a BelletoUtils helper, and apply
 * passes the accumulator and this element to the given function.
 */
package unnamed;

public final class ContextElement
        implements Element {
    /**
     * One anonymous instance is shared by every ContextElement, so getKey returns the same key for
     * all of them.
     */
    public static final ContextKey key = new ContextKey() {
    };
    public final Pipeline state;

    public ContextElement(Pipeline object) {
        this.state = object;
    }

    @Override
    public final Composable then(ContextKey contextKey) {
        return BelletoUtils.filterOrEmpty(this, contextKey);
    }

    @Override
    public final ContextKey getKey() {
        return key;
    }

    @Override
    public final Object apply(Object object, BinaryFunction binaryFunction) {
        return binaryFunction.apply(object, this);
    }

    @Override
    public final Composable merge(Composable composable) {
        return BelletoUtils.filterOrSelf(this, composable);
    }

    @Override
    public final Element observe(ContextKey contextKey) {
        return BelletoUtils.filterIfKeyMatches(this, contextKey);
    }
}
