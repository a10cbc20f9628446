package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * A log import that is still running: the stream it reads and the task reading it. close() stops
 * it when the operating screen is left: the task is cancelled and the stream closed, so a read
 * that blocks ends at once. It runs once; later calls do nothing.
 */
public final class ImportJob implements Closeable {
    public final Closeable source;
    public final Future task;
    private boolean closed;

    public ImportJob(Closeable source, Future task) {
        this.source = source;
        this.task = task;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (task != null) {
            task.cancel(true);
        }
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
                // The import is being abandoned; a stream that fails to close has nothing left to
                // deliver.
            }
        }
    }
}
