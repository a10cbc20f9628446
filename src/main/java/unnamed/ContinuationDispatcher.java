package unnamed;

public abstract class ContinuationDispatcher extends AbstractContextElement implements Element {
    /**
     * Key matches this element or the key it wraps, provided its delegate accepts the element.
     */
    public static final UnwrappedDelegate Key = new UnwrappedDelegate(ClubLogClient.MIGRATION_0, new ReadOperatorQueries(7));

    public ContinuationDispatcher() { super(ClubLogClient.MIGRATION_0); }

    public abstract void dispatch(Composable context, Runnable block);

    /**
     * By default a yield is an ordinary dispatch.
     */
    public void dispatchYield(Composable context, Runnable block) { 
        { 
            dispatch(context, block); 
        } 
    }

    /**
     * BaseSettings instances run blocks in place; every other dispatcher dispatches.
     */
    public boolean isDispatchNeeded(Composable context) { return !(this instanceof BaseSettings); }

    /**
     * Checks the parallelism argument before wrapping this dispatcher.
     */
    public ContinuationDispatcher limitedParallelism(int i) { AlignmentWindow.checkParallelism(i); return new LimitedDispatcher(this, i); }

    /**
     * Returns the empty context when key matches this element directly, or through a Key whose
     * delegate accepts it. Otherwise returns this unchanged.
     */
    @Override
    public final Composable then(ContextKey key) { Element element; if (key instanceof UnwrappedDelegate) { UnwrappedDelegate delegateKey = (UnwrappedDelegate) key; if (this.key == delegateKey || delegateKey.inner == this.key) { element = (Element) delegateKey.delegate.execute(this); if (element != null) return EmptyContext.INSTANCE; } } else if (ClubLogClient.MIGRATION_0 == key) return EmptyContext.INSTANCE; return this; }

    @Override
    public final Composable merge(Composable context) { return BelletoUtils.filterOrSelf(this, context); }

    /** As a single element, the fold applies the operation once to the initial value and this. */
    @Override
    public final Object apply(Object initial, BinaryFunction operation) { return operation.apply(initial, this); }

    @Override
    public String toString() { return getClass().getSimpleName() + '@' + AdifParser.toHexAddress(this); }

    /**
     * Uses the same matching as then; a rejected or unrelated key gives null.
     */
    @Override
    public final Element observe(ContextKey key) { Element element; if (key instanceof UnwrappedDelegate) { UnwrappedDelegate delegateKey = (UnwrappedDelegate) key; if (this.key == delegateKey || delegateKey.inner == this.key) { element = (Element) delegateKey.delegate.execute(this); return element != null ? element : null; } } else if (ClubLogClient.MIGRATION_0 == key) return this; return null; }

}
