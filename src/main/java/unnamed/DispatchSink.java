package unnamed;

/**
 * Passes results straight to a Dispatcher.
 */
public class DispatchSink extends CoroutineBase {
    public final Dispatcher handler;

    public DispatchSink(Dispatcher handler, Composable parentContext) {
        super(parentContext, true);
        this.handler = handler;
    }

    public final Dispatcher getParent() {
        Dispatcher e = this.handler;
        // The handler is the parent only when it is itself a step of a coroutine. Otherwise there
        // is no parent.
        if (e instanceof BaseContinuation) {
            return e;
        }
        return null;
    }

    @Override
    public final boolean isDeferred() {
        return true;
    }

    @Override
    public void postToThread(Object obj) {
        // This resumes through the intercepted handler, while send submits to the handler
        // directly.
        ActivationUtils.intercepted(this.handler).submit(toResult(obj));
    }

    @Override
    public void send(Object obj) {
        this.handler.submit(toResult(obj));
    }

    /** A job's failed final state becomes a Failure result; any other state is the value. */
    private static Object toResult(Object state) {
        if (state instanceof HandledFailure) {
            return new Failure(((HandledFailure) state).cause);
        }
        return state;
    }
}
