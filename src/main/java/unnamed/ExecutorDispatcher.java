package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * A coroutine dispatcher over a plain Executor: each block is handed to the executor. A block the
 * executor rejects (it was shut down, or its queue is full) runs on the IO dispatcher instead, so
 * the continuation it carries is not lost. Closing shuts the executor down when it is an
 * ExecutorService.
 */
public final class ExecutorDispatcher extends SerialExecutorTask {
    public final Executor executor;

    public ExecutorDispatcher(Executor executor) {
        this.executor = executor;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public void dispatch(Composable context, Runnable block) {
        try {
            executor.execute(block);
        } catch (RejectedExecutionException rejected) {
            IoDispatcher.instance.dispatch(context, block);
        }
    }

    @Override
    public void close() {
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    /** Two dispatchers over the same executor are the same dispatcher. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ExecutorDispatcher && ((ExecutorDispatcher) other).executor == executor;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(executor);
    }

    @Override
    public String toString() {
        return executor.toString();
    }
}
