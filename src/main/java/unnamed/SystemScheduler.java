package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * WorkManager's in-process scheduler: while the app's process runs, work that is due and needs no
 * constraint starts at once through the launcher, and delayed work starts when its delay runs
 * out, without waiting for JobScheduler. Work with constraints is left to the system job
 * scheduler, which is scheduled beside this one and watches the constraints itself. A spec
 * started here is not started again until the processor reports its run ended.
 */
public final class SystemScheduler implements WorkScheduler, Callback {
    public static final String TAG = TaggedLogger.tagFor("GreedyScheduler");

    public final Context context;
    public final RadioOperatingController configuration;
    /** The constraint trackers; this scheduler leaves constrained work to the job scheduler. */
    public final RadioOperatingController trackers;
    public final TaskExecutor processor;
    public final TxSlotTracer launcher;
    public final RadioOperatingController taskExecutor;
    public final Object lock = new Object();
    /** Work spec ids started here whose run has not ended yet. */
    public final HashSet<String> started = new HashSet<>();
    /** Work spec id -> the start posted for when its delay runs out. */
    public final HashMap<String, Runnable> delayed = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean registered;

    public SystemScheduler(Context context, RadioOperatingController configuration, RadioOperatingController trackers,
            TaskExecutor processor, TxSlotTracer launcher, RadioOperatingController taskExecutor) {
        this.context = context;
        this.configuration = configuration;
        this.trackers = trackers;
        this.processor = processor;
        this.launcher = launcher;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void schedule(WorkSpec... schedules) {
        synchronized (lock) {
            // The processor tells this scheduler when a run ends, so the id can start again.
            if (!registered) {
                processor.addExecutionListener(this);
                registered = true;
            }
        }
        CallsignRecordStore specs = processor.database.B();
        long now = System.currentTimeMillis();
        for (WorkSpec schedule : schedules) {
            WorkSpec spec = specs.findCallsignSummary(schedule.id);
            if (spec == null || spec.state != CallsignRecord.ENQUEUED) {
                continue;
            }
            long runAt = DatabaseScheduler.nextRunTime(spec);
            if (runAt > now) {
                scheduleDelayed(spec, runAt - now);
            } else if (spec.hasConstraints()) {
                TaggedLogger.get().debug(TAG, "Ignoring " + spec.id + ": it requires constraints");
            } else {
                startWork(spec);
            }
        }
    }

    /** Replaces any start already posted for this id with one after delayMillis. */
    public void scheduleDelayed(WorkSpec spec, long delayMillis) {
        Runnable start = () -> {
            synchronized (lock) {
                delayed.remove(spec.id);
            }
            // The delay is over; constrained work is again left to the job scheduler.
            if (!spec.hasConstraints()) {
                startWork(spec);
            }
        };
        synchronized (lock) {
            Runnable previous = delayed.put(spec.id, start);
            if (previous != null) {
                handler.removeCallbacks(previous);
            }
        }
        TaggedLogger.get().debug(TAG, "Scheduling " + spec.id + " in " + delayMillis + " ms");
        handler.postDelayed(start, delayMillis);
    }

    public void startWork(WorkSpec spec) {
        synchronized (lock) {
            if (!started.add(spec.id)) {
                return;
            }
        }
        TaggedLogger.get().debug(TAG, "Starting work for " + spec.id);
        launcher.dispatch(new ContextHolder(new WorkGenerationalId(spec.generation, spec.id)), null);
    }

    @Override
    public void cancel(String workSpecId) {
        Runnable pending;
        boolean wasStarted;
        synchronized (lock) {
            pending = delayed.remove(workSpecId);
            wasStarted = started.remove(workSpecId);
        }
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        if (wasStarted) {
            TaggedLogger.get().debug(TAG, "Cancelling work ID " + workSpecId);
            ContinuationInvoker worker;
            synchronized (processor.lock) {
                worker = processor.removeWorker(workSpecId);
            }
            // Stop reason 1: cancelled by the app.
            TaskExecutor.interrupt(workSpecId, worker, 1);
        }
    }

    /** Runs in-process only; nothing limits how many specs it holds. */
    @Override
    public boolean isLimited() {
        return false;
    }

    /** A run ended: the id may be started here again when it is scheduled next. */
    @Override
    public void onResult(WorkGenerationalId workId, boolean isThrottleable) {
        synchronized (lock) {
            started.remove(workId.workSpecId);
        }
    }
}
