package unnamed;

/**
 * A continuation bound to the dispatcher of its context: resuming it hands the continuation to
 * that dispatcher instead of running it on the resuming thread, unless the dispatcher says no
 * dispatch is needed. Either way the context's thread-context elements are installed around the
 * resumption.
 */
public final class ResumableContinuation extends ReusableDelegate implements Runnable {
    public final ContinuationDispatcher dispatcher;
    public final BaseContinuation continuation;
    /** The context's thread-context elements (a count, or the single element), computed once. */
    public final Object state;
    private Object pendingResult;

    public ResumableContinuation(ContinuationDispatcher dispatcher, BaseContinuation continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
        this.state = AdifParser.threadContextElements(continuation.getContext());
    }

    @Override
    public Composable getScheduler() {
        return continuation.getContext();
    }

    @Override
    public void submit(Object result) {
        Composable context = continuation.getContext();
        if (dispatcher.isDispatchNeeded(context)) {
            // The result waits here until the dispatcher runs this task.
            pendingResult = result;
            dispatcher.dispatch(context, this);
            return;
        }
        resumeInContext(result);
    }

    @Override
    public void run() {
        Object result = pendingResult;
        pendingResult = null;
        resumeInContext(result);
    }

    private void resumeInContext(Object result) {
        Composable context = continuation.getContext();
        Object oldValue = AdifParser.updateThreadContext(context, state);
        try {
            continuation.resumeWith(result);
        } finally {
            AdifParser.restoreThreadContext(context, oldValue);
        }
    }

    @Override
    public String toString() {
        return "ResumableContinuation[" + dispatcher + ", " + continuation + "]";
    }
}
