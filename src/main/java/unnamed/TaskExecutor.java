package unnamed;

import android.content.Context;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WorkManager's processor: it starts the worker of each work spec id at most once per generation,
 * keeps the running ones by id, and tells its listeners when a run has ended and whether it needs
 * to be rescheduled. All of its maps are guarded by lock. It is the launcher of JobScheduler's
 * jobs too: SystemJobService starts and stops the work of a job through it.
 */
public final class TaskExecutor implements SystemJobService.WorkLauncher {
    public static final String TAG = TaggedLogger.tagFor("Processor");

    public final Context context;
    public final RadioOperatingController configuration;
    public final RadioOperatingController taskExecutor;
    public final WorkDatabase database;
    public final Object lock = new Object();
    /** Work spec id -> the execution running it. */
    public final HashMap<String, ContinuationInvoker> runningWorkers = new HashMap<>();
    /** Work spec id -> the run requests (worker parameters) that asked for it. */
    public final HashMap<String, Set> workRuns = new HashMap<>();
    public final HashSet<String> cancelledIds = new HashSet<>();
    public final List<Callback> listeners = new ArrayList<>();

    public TaskExecutor(Context context, RadioOperatingController configuration,
            RadioOperatingController taskExecutor, WorkDatabase database) {
        this.context = context;
        this.configuration = configuration;
        this.taskExecutor = taskExecutor;
        this.database = database;
    }

    /** The execution running this id, or null. The caller holds lock. */
    public ContinuationInvoker findWorker(String workSpecId) {
        return runningWorkers.get(workSpecId);
    }

    /** Same as findWorker. */
    public ContinuationInvoker findRunning(String workSpecId) {
        return findWorker(workSpecId);
    }

    /** Forgets the execution of this id and its run requests. The caller holds lock. */
    public void clearRunning(String workSpecId) {
        runningWorkers.remove(workSpecId);
        workRuns.remove(workSpecId);
    }

    public boolean isEnqueued(String workSpecId) {
        synchronized (lock) {
            return runningWorkers.containsKey(workSpecId);
        }
    }

    public boolean isCancelled(String workSpecId) {
        synchronized (lock) {
            return cancelledIds.contains(workSpecId);
        }
    }

    public void addExecutionListener(Callback listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public void removeExecutionListener(Callback listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Takes the execution of this id out of the running set, with its run requests, and returns
     * it (null when none runs). The caller holds lock.
     */
    public ContinuationInvoker removeWorker(String workSpecId) {
        ContinuationInvoker worker = runningWorkers.remove(workSpecId);
        if (worker != null) {
            workRuns.remove(workSpecId);
        }
        return worker;
    }

    /**
     * Interrupts a removed execution with the given stop reason. Called without lock, so the
     * worker's own stop code never runs under the processor's lock. False when nothing ran.
     */
    public static boolean interrupt(String workSpecId, ContinuationInvoker worker, int reason) {
        if (worker == null) {
            TaggedLogger.get().debug(TAG, "WorkerWrapper could not be found for " + workSpecId);
            return false;
        }
        worker.interrupt(reason);
        TaggedLogger.get().debug(TAG, "WorkerWrapper interrupted for " + workSpecId);
        return true;
    }

    /**
     * A job's work runs in the spec's current generation (the job carries only the id); the
     * service hears when the run ends, so the job is finished or retried.
     */
    @Override
    public void startWork(String workSpecId, SystemJobService service) {
        synchronized (lock) {
            if (!listeners.contains(service)) {
                listeners.add(service);
            }
        }
        ((SerialExecutor2) taskExecutor.first).execute(() -> {
            WorkSpec spec = database.B().findCallsignSummary(workSpecId);
            new TxSlotTracer(this, taskExecutor).dispatch(new ContextHolder(
                    new WorkGenerationalId(spec == null ? 0 : spec.generation, workSpecId)), null);
        });
    }

    /** JobScheduler took the job back: its run is interrupted, to be run again later. */
    @Override
    public void stopWork(String workSpecId) {
        ContinuationInvoker worker;
        synchronized (lock) {
            worker = removeWorker(workSpecId);
        }
        interrupt(workSpecId, worker, ContinuationInvoker.STOP_REASON_UNKNOWN);
    }
}
