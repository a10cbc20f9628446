package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs commands through the dispatcher when it needs dispatching, otherwise
 * directly on the calling thread.
 */
public final class MainThreadExecutor
        implements Executor {

    public final ContinuationDispatcher dispatcher;

    public MainThreadExecutor(ContinuationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void execute(Runnable command) {
        ContinuationDispatcher d = this.dispatcher;
        // The check and the dispatch both always use the shared empty context.
        EmptyContext empty = EmptyContext.instance;
        // When no dispatch is needed, the command runs synchronously on the calling thread before
        // execute() returns.
        if (d.isDispatchNeeded(empty)) {
            d.dispatch(empty, command);
        } else {
            command.run();
        }
    }

    @Override
    public String toString() {
        return this.dispatcher.toString();
    }
}
