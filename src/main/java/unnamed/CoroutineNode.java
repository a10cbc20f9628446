/*
 * Delivers a value to the handler while a context state is swapped in for the call and swapped
 * back afterwards, and keeps a per-thread saved pair of context and value. The constructor records
 * such a pair through saveThreadLocal unless the handler's context holds a ContinuationDispatcher
 * under MIGRATION_0. send first restores and clears any pair saved on the calling thread. It then
 * updates the scheduler's context, submits the unwrapped value, and restores the previous state on
 * both normal and thrown exits. When findUndispatched returns a node, that restore is skipped if
 * the node's isStaleContext returns false.
 */
package unnamed;

public final class CoroutineNode extends DispatchSink {
    public final ThreadLocal savedValue;
    private volatile boolean threadLocalIsSet;

    public CoroutineNode(Continuation2 handler, Composable context) {
        // ALTERNATE_KEY is added only when the context lacks it, so a context that already carries
        // it is passed through unchanged.
        super(handler, context.get(CoroutineKeyElement.ALTERNATE_KEY) == null ? context.plus(CoroutineKeyElement.ALTERNATE_KEY) : context);
        this.savedValue = new ThreadLocal();

        if (handler.getContext().get(ClubLogClient.MIGRATION_0) instanceof ContinuationDispatcher) {
            return;
        }

        // The context is updated and restored at once; only the returned old value is kept, for
        // the pair saved below.
        Object oldValue = AdifParser.updateContext(context, null);
        AdifParser.restoreContext(context, oldValue);
        saveThreadLocal(context, oldValue);
    }

    public final boolean isStaleContext() {
        boolean z;
        // The result is true unless a pair was saved at some point and this thread now has none.
        // The thread's entry is removed either way, so after one call returns true, a second call
        // on the same thread sees null and returns false.
        z = this.threadLocalIsSet && (this.savedValue.get() == null);
        this.savedValue.remove();
        return !z;
    }

    public final void saveThreadLocal(Composable pair, Object event) {
        // The flag is set before the pair is stored, and nothing in this class sets it back to
        // false.
        this.threadLocalIsSet = true;
        this.savedValue.set(new ObjectPair(pair, event));
    }

    @Override
    public final void send(Object obj) {
        Object saved;

        if (this.threadLocalIsSet) {
            saved = this.savedValue.get();
            if (saved != null) {
                ObjectPair pair = (ObjectPair) saved;
                Object value = pair.second;
                Composable context = (Composable) pair.first;
                AdifParser.restoreContext(context, value);
            }
            // The entry is cleared so a later send on this thread does not restore the same pair
            // again.
            this.savedValue.remove();
        }

        Object unboxed = Clock.unwrapState(obj);
        Dispatcher thisForSend = this.handler;
        Composable context = thisForSend.getScheduler();
        CoroutineNode updatedThreadContextElement = null;
        Object previousState = AdifParser.updateContext(context, null);

        // Another node is looked up only when updateContext returned something other than
        // NO_ELEMENTS.
        if (previousState != AdifParser.NO_ELEMENTS) {
            updatedThreadContextElement = AdifLotwUtils.findUndispatched(thisForSend, context, previousState);
        }

        try {
            this.handler.submit(unboxed);
        } catch (Throwable t) {
            // On failure the previous state is restored under the same rule as a normal exit, and
            // the original throwable is rethrown unchanged.
            if (updatedThreadContextElement == null || updatedThreadContextElement.isStaleContext()) {
                AdifParser.restoreContext(context, previousState);
            }
            throw t;
        }

        if (updatedThreadContextElement == null || updatedThreadContextElement.isStaleContext()) {
            AdifParser.restoreContext(context, previousState);
        }
    }
}
