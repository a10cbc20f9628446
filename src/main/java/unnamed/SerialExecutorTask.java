package unnamed;

import java.io.Closeable;
import java.util.concurrent.Executor;

public abstract class SerialExecutorTask extends ContinuationDispatcher
        implements Closeable, AutoCloseable {
    // Ensures the base class's static key is initialized
    static {
        ContinuationDispatcher.Key.getClass();
    }

    /**
     * Each subclass supplies its own executor; none is provided here.
     */
    public abstract Executor getExecutor();
}
