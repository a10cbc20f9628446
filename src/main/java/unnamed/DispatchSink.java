package unnamed;

/**
 * Passes results straight to a Dispatcher.
 */
public class DispatchSink extends CoroutineBase implements ContextElement {
    public final Dispatcher handler;

    public DispatchSink(Dispatcher handler, Composable parentContext) {
        super(parentContext, true);
        this.handler = handler;
    }

    @Override
    public final ContextElement getParent() {
        Dispatcher e = this.handler;
        // The handler is the parent only when it is itself a ContextElement. Otherwise there is no
        // parent.
        if (e instanceof ContextElement) {
            return (ContextElement) e;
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
        StationUtils.resumeContinuation(
                ActivationUtils.intercepted(this.handler), Clock.wrapResult(obj));
    }

    @Override
    public void send(Object obj) {
        this.handler.submit(Clock.wrapResult(obj));
    }
}
