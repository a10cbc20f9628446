/*
 * Runs the life cycle of a single auto-CQ worker thread and the status that other components poll.
 * start launches a thread unless the previous worker is still alive. stop, fail and stopAtMaxCalls
 * end a run by writing a status message, a new TimedKey state and running=false. Each change
 * happens inside the object's monitor and between lock.markActive and lock.markIdle. Readers use
 * the volatile fields without locking.
 */
package unnamed;

public final class AutoCqController2 implements AutoCloseable
{
    /**
     * Marked active around every state change and returned to idle in a finally block.
     */
    public final RuntimeServiceHub lock = new RuntimeServiceHub(22);
    public volatile boolean running;
    /**
     * Each transition takes a new id from IdGenerator.counter, so successive states can be told
     * apart even when they share a status.
     */
    public volatile TimedKey state = new TimedKey(CallStatus.NONE, 0L);
    public volatile String statusMessage = "not started";
    public volatile Thread worker;
    /** The worker thread again, and the status message under the names the TX snapshot and CQ cycle read. */
    public volatile Thread thread;
    public volatile String lastMessage = "not started";
    public volatile String stopReason = "not started";
    public volatile String cancelReason = "not started";
    /** Workers started, and stops requested, since the controller was made. */
    public volatile int startCount;
    public volatile int stopCount;
    /**
     * Reset to zero and to the clamped limit by start.
     */
    public volatile int completedCalls;
    public volatile int targetCalls;
    /** The transmit request the CQ run has pending, read by a QSO selection that waits for it. */
    public final RadioCommandState txRequest = new RadioCommandState();

    public synchronized boolean start(int maxCalls, CqCycleRunner streamFactory, CqTransmitSession
            stopTransmission)
    {
        Thread probe = worker;
        // A live worker blocks a second start; a worker that has finished can be replaced.
        if (probe != null && probe.isAlive()) return false;
        // Limits of zero or less become 1.
        int callLimit = Math.max(1, maxCalls);
        Thread thread = new Thread(new DispatchTask3(this, callLimit, streamFactory,
                stopTransmission, 2), "auto-cq");
        lock.markActive();
        Throwable launchFailure = null;
        try {
            running = true;
            setStatus("running");
            state = new TimedKey(CallStatus.RUNNING,
                    IdGenerator.counter.incrementAndGet());
            completedCalls = 0;
            targetCalls = callLimit;
            worker = thread;
            this.thread = thread;
            // Only a RuntimeException or a LinkageError from thread.start is caught; startCount
            // grows only after a successful start.
            try {
                thread.start();
                startCount++;
                return true;
            } catch (RuntimeException e) {
                launchFailure = e;
            } catch (LinkageError err) {
                launchFailure = err;
            }
            // Rolls back the fields set above and records a FAILED state carrying the launch
            // error's message.
            worker = null;
            this.thread = null;
            running = false;
            setStatus("CQ worker could not start: ".concat(messageOf(launchFailure)));
            state = new TimedKey(CallStatus.FAILED, IdGenerator.counter.incrementAndGet());
        } finally {
            lock.markIdle();
        }
        // Reached only after a failed launch, because success returns inside the try; the cleanup
        // runs once the lock is idle, and runQuietly keeps one failure from skipping the other
        // action.
        runQuietly(new DispatchTask(9, stopTransmission, launchFailure));
        runQuietly(new DeferredAction(this, stopTransmission, callLimit, 1));
        return false;
    }

    public synchronized void stop(String message, boolean interruptWorker)
    {
        // A null or blank message becomes "stopped"; otherwise it is trimmed, so "  user  " is
        // stored as "user".
        String safe = message == null || message.trim().isEmpty() ? "stopped"
                : message.trim();
        lock.markActive();
        try {
            setStatus(safe);
            stopCount++;
            // Applies whatever the current state, so stopCount also grows when nothing is running.
            state = new TimedKey(CallStatus.EXTERNAL, IdGenerator.counter.incrementAndGet());
            running = false;
        } finally {
            lock.markIdle();
        }
        Thread probe = worker;
        // Interrupts only on request, and never when the worker itself calls stop.
        if (interruptWorker && probe != null && probe != Thread.currentThread()) probe.interrupt();
    }

    /** Whether a CQ run is under way: the throttle and the hunter wait while it is. */
    public boolean isAvailable()
    {
        return running;
    }

    public boolean hasWork()
    {
        return running;
    }

    public boolean isWorkerAlive()
    {
        Thread probe = worker;
        return probe != null && probe.isAlive();
    }

    @Override public void close() { stop("activity destroyed", true); }

    public boolean fail(String message)
    {
        synchronized (this) {
            // Acts only on a run still in RUNNING state, so a run already stopped or at its
            // maximum keeps its status; the return value tells whether anything changed.
            if (!running || state.station != CallStatus.RUNNING) return false;
            lock.markActive();
            try {
                setStatus(message);
                state = new TimedKey(CallStatus.FAILED, IdGenerator.counter.incrementAndGet());
                running = false;
            } finally {
                lock.markIdle();
            }
            return true;
        }
    }

    public boolean stopAtMaxCalls(int completedReplies, int maxCalls)
    {
        synchronized (this) {
            // Example status: "configured CQ max reached after completed TX 3/3".
            if (!running) return false;
            lock.markActive();
            try {
                setStatus("configured CQ max reached after completed TX " +
                        completedReplies + "/" + maxCalls);
                state = new TimedKey(CallStatus.MAX_CALLS,
                        IdGenerator.counter.incrementAndGet());
                running = false;
            } finally {
                lock.markIdle();
            }
            return true;
        }
    }

    /**
     * Writes the same text to all four message fields so that each reader sees the latest one.
     */
    private void setStatus(String message) {
        statusMessage = message;
        lastMessage = message;
        stopReason = message;
        cancelReason = message;
    }

    public static String messageOf(Throwable error) {
        String message = error.getMessage();
        // Falls back to the class's simple name: an IllegalStateException with no message yields
        // "IllegalStateException".
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName()
                : message;
    }

    public static void runQuietly(Runnable action) {
        // Other Error types still propagate.
        try { action.run(); } catch (RuntimeException | LinkageError ignored) {}
    }
}
