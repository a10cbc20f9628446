/*
 * A two-argument suspend lambda whose body atomically adds one to the holder registry's observer
 * count. apply builds a fresh instance bound to the continuation in its second argument, runs that
 * body at once and returns Unit.
 */
package unnamed;

import kotlin.Unit;

public final class CounterJob extends LambdaBase implements BinaryFunction {
    public final TableObserverRegistry holder;

    public CounterJob(TableObserverRegistry holder, Dispatcher completion) {
        super(2, completion);
        this.holder = holder;
    }

    public final Dispatcher create(Dispatcher completion, Object value) {
        return new CounterJob(holder, completion);
    }

    @Override
    public final Object apply(Object value1, Object value2) {
        Object scope = value1;
        // The first argument goes in as the value, but create ignores it and keeps only the holder
        // and the continuation.
        Dispatcher dispatch = (Dispatcher) create((Dispatcher) value2, scope);
        Unit result = Unit.INSTANCE;
        ((CounterJob) dispatch).invokeSuspend(result);
        return result;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ActivationUtils.throwIfFailure(result);
        this.holder.observerCount.incrementAndGet();
        return Unit.INSTANCE;
    }
}
