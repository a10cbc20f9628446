package unnamed;

import android.content.Context;

import androidx.work.impl.WorkDatabase;

import java.util.List;

/**
 * What the processor hands to a new worker wrapper (ContinuationInvoker): the application
 * context, the WorkManager configuration and task executor, the processor itself (which moves
 * work to the foreground), the work database, the spec to run and its tags.
 */
public final class StagingTask {
    public final Context context;
    public final RadioOperatingController configuration;
    public final RadioOperatingController workTaskExecutor;
    public final TaskExecutor foregroundProcessor;
    public final WorkDatabase workDatabase;
    public final WorkSpec workSpec;
    public final List<String> tags;

    public StagingTask(Context context, RadioOperatingController configuration, RadioOperatingController workTaskExecutor,
            TaskExecutor foregroundProcessor, WorkDatabase workDatabase, WorkSpec workSpec, List<String> tags) {
        // The wrapper keeps only the application context, not the caller's.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.configuration = configuration;
        this.workTaskExecutor = workTaskExecutor;
        this.foregroundProcessor = foregroundProcessor;
        this.workDatabase = workDatabase;
        this.workSpec = workSpec;
        this.tags = tags;
    }
}
