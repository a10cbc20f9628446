package unnamed;

/** Coroutine context element that acts as its own key. */
public final class ContextKey implements Element, Wrapper {
    /**
     * Both kinds behave alike in get, fold, plus and minusKey, and only getKey differs.
     */
    private static final int ALTERNATE = 1;
    private static final int DEFAULT = 0;

    public final int kind;
    public static final ContextKey DEFAULT_KEY = new ContextKey(DEFAULT);
    public static final ContextKey ALTERNATE_KEY = new ContextKey(ALTERNATE);

    public ContextKey(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final CoroutineContext get(Wrapper key) {
        switch (kind) {
            case DEFAULT:
                return BelletoUtils.filterOrEmpty(this, key);
            default:
                return BelletoUtils.filterOrEmpty(this, key);
        }
    }

    @Override
    public final Wrapper getKey() {
        // A default-kind element reports the shared DEFAULT_KEY, so any new ContextKey(0) is keyed
        // by it. Other kinds are their own key.
        switch (kind) {
            case DEFAULT:
                return DEFAULT_KEY;
            default:
                return this;
        }
    }

    @Override
    public final Object fold(final Object initial, final SuspendFunction operation) {
        switch (kind) {
            case DEFAULT:
                return operation.apply(initial, this);
            default:
                return operation.apply(initial, this);
        }
    }

    @Override
    public final CoroutineContext plus(final CoroutineContext context) {
        switch (kind) {
            case DEFAULT:
                return BelletoUtils.filterOrSelf(this, context);
            default:
                return BelletoUtils.filterOrSelf(this, context);
        }
    }

    @Override
    public final Element minusKey(final Wrapper ignoredType) {
        switch (kind) {
            case DEFAULT:
                return BelletoUtils.filterIfKeyMatches(this, ignoredType);
            default:
                return BelletoUtils.filterIfKeyMatches(this, ignoredType);
        }
    }
}
