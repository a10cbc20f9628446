/*
 * Runs a block against a Pipeline state. If the continuation's context already holds a
 * ContextElement with a non-null state, the block is applied to that state directly. Otherwise a
 * Pipeline is built from the dispatcher and the lazily obtained Database, wrapped in a new
 * ContextElement, and the block runs inside that context through StationUtils.runInContext with a
 * ScopeRunner. close() closes the Database only when the lazy holder's cached value is not
 * ClubLogClient.MIGRATION_6.
 */
package unnamed;

public final class LazyResourceScope implements StepExecutor {
    public final RadioRegistry source;
    public final String name;
    public final BinaryFunction dispatcher;
    public final SynchronizedLazy lazyHandle;

    public LazyResourceScope(RadioRegistry source, String name,
                       BinaryFunction dispatcher) {
        this.source = source;
        this.name = name;
        this.dispatcher = dispatcher;
        this.lazyHandle = new SynchronizedLazy(
                new WorkTask(5, this));
    }

    @Override
    public final Object step(boolean boolParam, BinaryFunction block,
                       BaseContinuation continuation) {
        ContextElement element = (ContextElement)
                continuation.getContext().get(ContextElement.key);
        Pipeline state = element != null ? element.state : null;
        // Reusing the state found in the context means nested calls share one Pipeline and never
        // touch the lazy Database.
        if (state != null) {
            return block.apply(state, continuation);
        }
        Database stationValue = (Database) lazyHandle.getValue();
        BinaryFunction disp = this.dispatcher;
        Pipeline newState = new Pipeline(disp, stationValue);
        ContextElement newElement = new ContextElement(newState);
        ScopeRunner scopeRunner = new ScopeRunner(block, newState, null, 7);
        return StationUtils.runInContext(newElement, scopeRunner, continuation);
    }

    @Override
    public final void close() throws Exception {
        if (lazyHandle.cachedValue != ClubLogClient.MIGRATION_6) {
            Database st = (Database) lazyHandle.getValue();
            st.close();
        }
    }

}
