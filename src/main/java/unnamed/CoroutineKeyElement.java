/*
 * A coroutine context element that can also serve as a lookup key, with one shared instance for
 * each of two kinds. Only getKey tells the kinds apart; then, apply, merge and observe run the
 * same code for both and hand the context work to BelletoUtils with this element as its subject.
 */
package unnamed;

/** Coroutine context element that acts as its own key. */
public final class CoroutineKeyElement implements Element, ContextKey {
    private static final int ALTERNATE = 1;
    private static final int DEFAULT = 0;

    /**
     * Only 0 is told apart; any other value, such as 5, behaves like ALTERNATE.
     */
    public final int kind;
    public static final CoroutineKeyElement DEFAULT_KEY = new CoroutineKeyElement(DEFAULT);
    public static final CoroutineKeyElement ALTERNATE_KEY = new CoroutineKeyElement(ALTERNATE);

    public CoroutineKeyElement(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Composable then(ContextKey key) {
        switch (kind) {
            case DEFAULT:
                return BelletoUtils.filterOrEmpty(this, key);
            default:
                return BelletoUtils.filterOrEmpty(this, key);
        }
    }

    @Override
    public final ContextKey getKey() {
        // Every kind-0 element, even one built apart from DEFAULT_KEY, reports DEFAULT_KEY, so all
        // kind-0 elements share one key; any other kind is its own key.
        switch (kind) {
            case DEFAULT:
                return DEFAULT_KEY;
            default:
                return this;
        }
    }

    @Override
    public final Object apply(final Object initial, final BinaryFunction operation) {
        // Folding over this single element applies the operation once, to initial and this.
        switch (kind) {
            case DEFAULT:
                return operation.apply(initial, this);
            default:
                return operation.apply(initial, this);
        }
    }

    @Override
    public final Composable merge(final Composable context) {
        switch (kind) {
            case DEFAULT:
                return BelletoUtils.filterOrSelf(this, context);
            default:
                return BelletoUtils.filterOrSelf(this, context);
        }
    }

    @Override
    public final Element observe(final ContextKey ignoredType) {
        switch (kind) {
            case DEFAULT:
                return BelletoUtils.filterIfKeyMatches(this, ignoredType);
            default:
                return BelletoUtils.filterIfKeyMatches(this, ignoredType);
        }
    }
}
