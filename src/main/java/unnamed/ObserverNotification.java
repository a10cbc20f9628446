package unnamed;

import kotlin.Unit;

/**
 * Brings the tracker's triggers in line with the observed tables after an observer came (kind 0)
 * or went (kind 1). Both kinds run the same sync; the kind only tells which change asked for it.
 */
public final class ObserverNotification extends LambdaBase implements BinaryFunction {
    public final TableObserverRegistry registry;
    public final int kind;

    public ObserverNotification(TableObserverRegistry registry, Dispatcher completion, int kind) {
        super(2, completion);
        this.registry = registry;
        this.kind = kind;
    }

    public final Dispatcher create(Dispatcher completion, Object value) {
        return new ObserverNotification(registry, completion, kind);
    }

    @Override
    public final Object apply(Object value1, Object value2) {
        // A fresh instance bound to the given completion runs each call; this instance is not
        // resumed.
        Dispatcher dispatch = create((Dispatcher) value2, value1);
        return ((ObserverNotification) dispatch).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result is rethrown before touching the database.
        ActivationUtils.throwIfFailure(result);
        this.registry.tracker.syncTriggers();
        return Unit.INSTANCE;
    }
}
