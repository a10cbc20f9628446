package unnamed;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * WorkManager's worker wrapper: runs one execution of a work spec, and afterwards writes what its
 * outcome means for the spec (done, retried, failed with its dependents, or put back in the
 * queue after a stop). The processor keeps one per running work spec id.
 *
 * runWorker gives a state holder: DelegateHolder (the worker returned a Result), IndexHolder (the
 * execution was stopped or should not run now; index is the stop reason) or PlaceholderSubclass
 * (no worker could be built).
 */
public final class ContinuationInvoker {
    /** Worker.STOP_REASON_NOT_STOPPED. */
    public static final int NOT_STOPPED = Worker.STOP_REASON_NOT_STOPPED;
    /** Stop reason for a spec found in a state that is neither running nor finished. */
    public static final int STOP_REASON_UNKNOWN = -512;

    public final Context appContext;
    public final RadioOperatingController workTaskExecutor;
    public final TaskExecutor foregroundProcessor;
    public final WorkDatabase workDatabase;
    public final WorkSpec workSpec;
    public final String workSpecId;
    public final List<String> tags;
    public final String workDescription;
    public final CallsignRecordStore statusTracker;
    public final DependencyStore dependencyDao;
    /** Dependents that this execution's success moved from BLOCKED to ENQUEUED. */
    public final List<String> enqueuedIds = new ArrayList<>();
    /** The stop reason once interrupt was called; NOT_STOPPED until then. */
    public volatile int interruptReason = NOT_STOPPED;
    public volatile Worker worker;

    public ContinuationInvoker(StagingTask builder) {
        this.appContext = builder.context;
        this.workTaskExecutor = builder.workTaskExecutor;
        this.foregroundProcessor = builder.foregroundProcessor;
        this.workDatabase = builder.workDatabase;
        this.workSpec = builder.workSpec;
        this.workSpecId = workSpec.id;
        this.tags = builder.tags;
        this.workDescription = "Work [ id=" + workSpecId + ", tags={ " + String.join(",", tags) + " } ]";
        this.statusTracker = workDatabase.B();
        this.dependencyDao = workDatabase.w();
    }

    /**
     * The resumption of the suspended run: a Worker does its work synchronously, so runWorker
     * never suspends and the continuation only ever receives the finished state.
     */
    public final Object invoke(ResumeContinuation continuation) {
        return runWorker();
    }

    public final AbstractStateHolder runWorker() {
        // Checked in one transaction, so the state cannot change between the two checks.
        boolean shouldExit = (Boolean) workDatabase.runInTransaction(() -> {
            if (workSpec.state != CallsignRecord.ENQUEUED) {
                TaggedLogger.get().debug(WorkerWrapperUtils.TAG, workSpec.workerClassName
                        + " is not in ENQUEUED state. Nothing more to do");
                return true;
            }
            if ((workSpec.isPeriodic() || workSpec.isBackedOff())
                    && System.currentTimeMillis() < DatabaseScheduler.nextRunTime(workSpec)) {
                TaggedLogger.get().debug(WorkerWrapperUtils.TAG, "Delaying execution for "
                        + workSpec.workerClassName + " because it is being executed before schedule.");
                return true;
            }
            return false;
        });
        if (shouldExit) {
            return new IndexHolder(NOT_STOPPED);
        }
        if (interruptReason != NOT_STOPPED) {
            return new IndexHolder(interruptReason);
        }
        // RUNNING and the attempt count are written together; a spec that was cancelled in the
        // meantime is not started.
        boolean started = (Boolean) workDatabase.runInTransaction(() -> {
            if (statusTracker.findCallsignRecord(workSpecId) != CallsignRecord.ENQUEUED) {
                return false;
            }
            statusTracker.updateRecord(CallsignRecord.RUNNING, workSpecId);
            DatabaseExecutor.execute(statusTracker.database, false, true, new WorkSpecQuery(4, workSpecId));
            statusTracker.addRecordEntry(NOT_STOPPED, workSpecId);
            return true;
        });
        if (!started) {
            return new IndexHolder(NOT_STOPPED);
        }
        WorkerParameters parameters = new WorkerParameters(UUID.fromString(workSpecId), new HashSet<>(tags),
                workSpec.runAttemptCount, workSpec.generation);
        Worker created;
        try {
            created = createWorker(parameters);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            TaggedLogger.get().errorWithCause(WorkerLogs.TAG, "Could not create Worker " + workSpec.workerClassName, e);
            return new PlaceholderSubclass();
        }
        worker = created;
        if (interruptReason != NOT_STOPPED) {
            created.c.compareAndSet(NOT_STOPPED, interruptReason);
            return new IndexHolder(interruptReason);
        }
        Result result;
        try {
            result = created.a();
        } catch (RuntimeException | LinkageError e) {
            TaggedLogger.get().errorWithCause(WorkerWrapperUtils.TAG, workDescription + " failed because it threw an exception/error", e);
            result = new FailureResult();
        }
        // A result that arrives after a stop is dropped: the stop decides what happens next.
        if (interruptReason != NOT_STOPPED) {
            return new IndexHolder(interruptReason);
        }
        if (result == null) {
            TaggedLogger.get().error(WorkerWrapperUtils.TAG, workDescription + " returned a null result. Treating it as a failure.");
            result = new FailureResult();
        }
        return new DelegateHolder(result);
    }

    /** The worker class named by the spec, built with its (Context, WorkerParameters) constructor. */
    public final Worker createWorker(WorkerParameters parameters) throws ReflectiveOperationException {
        Class<? extends Worker> workerClass = Class.forName(workSpec.workerClassName).asSubclass(Worker.class);
        return workerClass.getDeclaredConstructor(Context.class, WorkerParameters.class)
                .newInstance(appContext, parameters);
    }

    /**
     * Stops the execution with the given reason. A running worker sees it through isStopped();
     * its result is then dropped and stop(reason) decides the spec's state.
     */
    public final void interrupt(int reason) {
        interruptReason = reason;
        Worker running = worker;
        if (running != null) {
            running.c.compareAndSet(NOT_STOPPED, reason);
        }
    }

    /**
     * What a stop means for the spec: one that is still running or waiting is put back in the
     * queue with the reason recorded (true: it needs scheduling again); a finished or deleted one
     * is left alone.
     */
    public final boolean stop(int reason) {
        CallsignRecord state = statusTracker.findCallsignRecord(workSpecId);
        if (state == null || state.isFinished()) {
            TaggedLogger.get().debug(WorkerWrapperUtils.TAG, "Status for " + workSpecId + " is " + state + "; not doing any work");
            return false;
        }
        TaggedLogger.get().debug(WorkerWrapperUtils.TAG, "Status for " + workSpecId + " is " + state
                + "; not doing any work and rescheduling for later execution");
        reschedule(state == CallsignRecord.RUNNING ? reason : STOP_REASON_UNKNOWN);
        return true;
    }

    /** Back to ENQUEUED from now, with the stop reason, so the schedulers pick it up again. */
    public final void reschedule(int stopReason) {
        statusTracker.updateRecord(CallsignRecord.ENQUEUED, workSpecId);
        statusTracker.markRecordTime(System.currentTimeMillis(), workSpecId);
        statusTracker.setRecordFlag(workSpec.nextScheduleTimeOverrideGeneration, workSpecId);
        statusTracker.deleteExpiredRecords(-1L, workSpecId);
        statusTracker.addRecordEntry(stopReason, workSpecId);
    }

    /**
     * A periodic spec starts its next period: enqueue time kept, attempt count reset, period count
     * moved on.
     */
    public final void resetPeriodic() {
        statusTracker.markRecordTime(workSpec.lastEnqueueTime, workSpecId);
        statusTracker.updateRecord(CallsignRecord.ENQUEUED, workSpecId);
        DatabaseExecutor.execute(statusTracker.database, false, true, new WorkSpecQuery(0, workSpecId));
        statusTracker.setRecordFlag(workSpec.nextScheduleTimeOverrideGeneration, workSpecId);
        DatabaseExecutor.execute(statusTracker.database, false, true, new WorkSpecQuery(1, workSpecId));
        statusTracker.deleteExpiredRecords(-1L, workSpecId);
    }

    /**
     * Fails the spec and, through the dependency links, every spec that waits on it (cancelled
     * ones stay cancelled), then stores the failure's output on the spec.
     */
    public final void markFailed(Result result) {
        ArrayDeque<String> ids = new ArrayDeque<>();
        ids.add(workSpecId);
        while (!ids.isEmpty()) {
            String id = ids.removeLast();
            if (statusTracker.findCallsignRecord(id) != CallsignRecord.CANCELLED) {
                statusTracker.updateRecord(CallsignRecord.FAILED, id);
            }
            ids.addAll((List<String>) dependencyDao.getDependents(id));
        }
        DataMap output = result instanceof FailureResult ? ((FailureResult) result).outputData : DataMap.EMPTY;
        statusTracker.setRecordFlag(workSpec.nextScheduleTimeOverrideGeneration, workSpecId);
        DatabaseExecutor.execute(statusTracker.database, false, true, new SwitchDispatcher(27, output, workSpecId));
    }

    /** No worker ran (it could not be built): the spec fails with the given failure. */
    public final void completeWith(FailureResult failure) {
        markFailed(failure);
    }
}
