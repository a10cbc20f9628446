/*
 * Adapts a CompletionSource for a Callback3 owner: event, scheduler, submit and close calls go
 * straight to the delegate, while both completion paths also clear the owner's slot in
 * Callback3.updater.
 */
package unnamed;

import kotlin.Unit;

public final class ContinuationWrapper2 implements EventCallback, EventListener {
    public final Callback3 owner;
    public final CompletionSource delegate;

    public ContinuationWrapper2(Callback3 callback3, CompletionSource completionSource) {
        this.owner = callback3;
        this.delegate = completionSource;
    }

    @Override
    public final void onEvent(ListHead obj, int i) {
        this.delegate.onEvent(obj, i);
    }

    @Override
    public final Composable getScheduler() {
        return this.delegate.context;
    }

    @Override
    public final void submit(Object obj) {
        this.delegate.submit(obj);
    }

    @Override
    public final void onItem(Object obj, TriFunction triFunction) {
        // The owner's slot is cleared before the delegate completes with Unit, using the
        // delegate's own resume mode and a handler that wraps a TaskDispatcher for this owner and
        // wrapper.
        Callback3.updater.set(this.owner, null);
        TaskDispatcher dispatcher = new TaskDispatcher(this.owner, this);
        this.delegate.complete(Unit.INSTANCE, this.delegate.resumeMode, new CompletionHandler(0, dispatcher));
    }

    @Override
    public final Object open(Object obj, TriFunction triFunction) {
        Unit unit = (Unit) obj;
        Object open = this.delegate.open(unit, new CompletionHandler(this.owner, this));
        // The slot is cleared only when the delegate's open returns a non-null result; a null
        // result leaves it as it was.
        if (open != null) {
            Callback3.updater.set(this.owner, null);
        }
        return open;
    }

    @Override
    public final void onClosed(Object obj) {
        this.delegate.onClosed(obj);
    }
}
