/*
 * Wraps another Marker: each run hands the delegate a DistinctCollector that forwards to the
 * caller's collector.
 */
package unnamed;

import kotlin.Unit;

// Collects the inner flow through a DistinctCollector.
public final class FlowWrapper implements Marker {
    public final Marker delegate;

    public FlowWrapper(Marker delegate) {
        this.delegate = delegate;
    }

    @Override public final Object run(Mapper collector, Dispatcher continuation) {
        // A fresh ref per run, starting at UNSET, so separate collections never share this state.
        MutableRef sourceCollector = new MutableRef();
        sourceCollector.value = OperatorUtils.UNSET;
        DistinctCollector adapter = new DistinctCollector(this, sourceCollector, collector);
        Object result = delegate.run(adapter, continuation);
        // The suspension marker is passed back as is; any other result becomes Unit.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
