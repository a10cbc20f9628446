package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Hands each finished work id, with the database, listener list and
 * processor, to a background task on the executor.
 */
public final class WorkEnqueuer implements Callback {

    public final Executor executor;

    public final WorkDatabase database;

    public final List listeners;

    public final RadioOperatingController processor;

    public WorkEnqueuer(Executor executor, WorkDatabase database, List listeners, RadioOperatingController processor) {
        this.executor = executor;
        this.database = database;
        this.listeners = listeners;
        this.processor = processor;
    }

    @Override
    public void onResult(WorkGenerationalId id, boolean succeeded) {
        // Every result, successful or not, is handed on the same way. Each call creates a new
        // background task on the executor and returns without waiting.
        this.executor.execute(new BackgroundTask(this.database, id, this.listeners, this.processor, 0));
    }
}
