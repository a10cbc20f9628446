/*
 * Polls POTA, SOTA and WWFF spots on a repeating schedule. start schedules one ScheduledTask per
 * program to run at once, and each poll method then hands a SpotPollTask to the executor. An
 * in-flight flag per program keeps its polls from overlapping, and offline or rejected attempts
 * are recorded as that program's status in the spot store. pausePolling, which stop and close also
 * call, increments a generation counter, marks every program buffer paused and cancels the jobs;
 * isCurrentGeneration lets work started before a pause see that it is stale.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.LinkedHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SpotPoller implements AutoCloseable {
    public final QsoSyncManager spotStore;
    public final MainActivityBridge host;
    public final ConditionSupplier appState;
    public final SpotClient wwffSink;
    public final SpotClient potaSink;
    public final SpotClient sotaSink;
    public final ExecutorAdapter executor;
    public final MainActivityBridge logger;
    /**
     * Both arguments to max are 60,000, so the interval is always one minute.
     */
    public final long pollIntervalMs;
    /**
     * Each flag is set by compareAndSet before a poll is handed on; the poll methods here clear it
     * only on the offline and rejected paths.
     */
    public final AtomicBoolean potaInFlight = new AtomicBoolean();
    public final AtomicBoolean sotaInFlight = new AtomicBoolean();
    public final AtomicBoolean wwffInFlight = new AtomicBoolean();
    public ScheduledTask potaJob;
    public ScheduledTask sotaJob;
    public ScheduledTask wwffJob;
    /**
     * Only pausePolling increments this; a poll captures it when submitted, so work started before
     * a pause no longer matches.
     */
    public volatile int generation;
    /**
     * Volatile, so the executor threads checking isCurrentGeneration see a pause without taking a
     * lock.
     */
    public volatile boolean polling;

    public SpotPoller(QsoSyncManager spotStore, MainActivityBridge host, ConditionSupplier appState,
                      SpotClient wwffSink, SpotClient potaSink, SpotClient sotaSink,
                      MainActivityBridge logger, ExecutorAdapter executor) {
        this.spotStore = spotStore;
        this.host = host;
        this.appState = appState;
        this.wwffSink = wwffSink;
        this.potaSink = potaSink;
        this.sotaSink = sotaSink;
        this.pollIntervalMs = Math.max(60_000L, 60_000L);
        this.logger = logger;
        this.executor = executor;
    }

    /**
     * For example, work captured at generation 3 gets false after one pause makes the generation
     * 4, even if start has run again since.
     */
    public boolean isCurrentGeneration(int scheduledGeneration) {
        return polling && scheduledGeneration == generation
                && ((ActivityBinding) appState.source).isOnline();
    }

    /**
     * Turns polling on and runs each program's first poll now; every ScheduledTask then schedules
     * its next one. Does nothing while polling is already on, so a second start adds no jobs.
     */
    public void start() {
        // The early return keeps a second start from scheduling duplicate jobs; start does not
        // change the generation.
        if (polling) {
            return;
        }
        polling = true;
        // Any leftover jobs are cancelled before the three new ones are created, so each program
        // has at most one scheduled job.
        cancelJobs();
        MainActivity activity = host.activity;
        potaJob = new ScheduledTask(this, 0);
        activity.scheduler.schedule(potaJob, 0L);
        sotaJob = new ScheduledTask(this, 1);
        activity.scheduler.schedule(sotaJob, 0L);
        wwffJob = new ScheduledTask(this, 2);
        activity.scheduler.schedule(wwffJob, 0L);
    }

    public void pausePolling() {
        // The generation is incremented before polling is cleared, so work comparing generations
        // is already stale by the time polling reads false.
        ++generation;
        polling = false;
        QsoSyncManager store = spotStore;
        long nowMillis = Clock.now.getAsLong();
        // The store lock is held around every buffer update, each buffer under its own lock, so
        // all programs switch to the paused state and message together.
        synchronized (store.lock) {
            for (ReportBuffer buffer : ((LinkedHashMap<ProgramId, ReportBuffer>) store.programStates).values()) {
                synchronized (buffer) {
                    buffer.state = 4;
                    // Result is not used.
                    Math.max(0L, nowMillis);
                    buffer.message = "Polling paused";
                }
            }
        }
        // Jobs are cancelled last, after every buffer has already been marked paused.
        cancelJobs();
    }

    public void cancelJobs() {
        MainActivity activity = host.activity;
        if (potaJob != null) {
            activity.scheduler.cancel(potaJob);
            potaJob = null;
        }
        if (sotaJob != null) {
            activity.scheduler.cancel(sotaJob);
            sotaJob = null;
        }
        if (wwffJob != null) {
            activity.scheduler.cancel(wwffJob);
            wwffJob = null;
        }
    }

    /**
     * Returns the trimmed message, or the exception's simple class name when the message is null
     * or blank; a RejectedExecutionException without a message, for example, gives
     * RejectedExecutionException.
     */
    public static String describeError(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message.trim();
    }

    public void pollSota() {
        // A second call while a SOTA poll is still flagged returns at once, so SOTA polls never
        // overlap.
        if (!sotaInFlight.compareAndSet(false, true)) {
            return;
        }
        if (!((ActivityBinding) appState.source).isOnline()) {
            // The flag is cleared on the offline path, so the next scheduled poll can try again.
            sotaInFlight.set(false);
            spotStore.updateProgramStatus(ProgramId.SOTA, "No Internet connection",
                    Clock.now.getAsLong());
            logger.postMessage("SOTA poll");
            logger.logByKind("SOTA spot poll skipped: no Internet connection");
            return;
        }
        // The generation is captured before submitting and handed to the task, which can then
        // compare it against later pauses.
        int start = generation;
        try {
            // The kind codes differ by program here: SOTA uses 0, WWFF uses 1 and POTA uses 2,
            // unlike the ScheduledTask codes in start.
            executor.execute(new SpotPollTask(this, start, 0));
        } catch (RejectedExecutionException rejected) {
            sotaInFlight.set(false);
            // A rejection is reported only if no pause happened since the capture, so it cannot
            // overwrite the Polling paused status.
            if (start == generation && polling) {
                spotStore.updateProgramStatus(ProgramId.SOTA, describeError(rejected),
                        Clock.now.getAsLong());
                logger.logByKind("SOTA spot poll could not start: " + rejected.getMessage());
                logger.refreshOperating();
            }
        }
    }

    public void pollPota() {
        if (!potaInFlight.compareAndSet(false, true)) {
            return;
        }
        if (!((ActivityBinding) appState.source).isOnline()) {
            potaInFlight.set(false);
            spotStore.updateProgramStatus(ProgramId.POTA, "No Internet connection",
                    Clock.now.getAsLong());
            logger.postMessage("POTA poll");
            logger.logByKind("POTA spot poll skipped: no Internet connection");
            return;
        }
        int start = generation;
        try {
            // POTA uses SpotPollTask kind 2; its guards and rejection handling match pollSota.
            executor.execute(new SpotPollTask(this, start, 2));
        } catch (RejectedExecutionException rejected) {
            potaInFlight.set(false);
            if (start == generation && polling) {
                spotStore.updateProgramStatus(ProgramId.POTA, describeError(rejected),
                        Clock.now.getAsLong());
                logger.logByKind("POTA spot poll could not start: " + rejected.getMessage());
                logger.refreshOperating();
            }
        }
    }

    public void pollWwff() {
        if (!wwffInFlight.compareAndSet(false, true)) {
            return;
        }
        if (!((ActivityBinding) appState.source).isOnline()) {
            wwffInFlight.set(false);
            // WWFF has no constant here; its ProgramId is built with of("WWFF") for each status
            // update.
            spotStore.updateProgramStatus(ProgramId.of("WWFF"), "No Internet connection",
                    Clock.now.getAsLong());
            logger.postMessage("WWFF poll");
            logger.logByKind("WWFF spot poll skipped: no Internet connection");
            return;
        }
        int start = generation;
        try {
            // WWFF uses SpotPollTask kind 1; if the executor rejects the task, the flag is cleared
            // so a later poll can run.
            executor.execute(new SpotPollTask(this, start, 1));
        } catch (RejectedExecutionException rejected) {
            wwffInFlight.set(false);
            if (start == generation && polling) {
                spotStore.updateProgramStatus(ProgramId.of("WWFF"), describeError(rejected),
                        Clock.now.getAsLong());
                logger.logByKind("WWFF spot poll could not start: " + rejected.getMessage());
                logger.refreshOperating();
            }
        }
    }

    /** Stopping is pausing: the same as close. */
    public void stop() {
        pausePolling();
    }

    @Override
    public void close() {
        // Closing only pauses; the poller can be started again afterwards.
        pausePolling();
    }
}
