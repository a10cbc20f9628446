package unnamed;

/**
 * The waits between automatic CQ cycles (AutoCqController.scheduler): the worker thread sleeps
 * until an app-clock time, in short steps so that the clock's corrections are followed, and runs
 * the given step after each one. An interrupt ends the wait with InterruptedException, as the
 * worker is stopped by interrupting it.
 */
public final class CycleScheduler {
    /** The longest single sleep of a wait, in milliseconds. */
    public static final long STEP_MS = 250L;

    public void waitUntil(long atMillis, Runnable step) throws InterruptedException {
        while (true) {
            long remaining = atMillis - Clock.nowMs();
            if (remaining <= 0L) {
                return;
            }
            Thread.sleep(Math.min(remaining, STEP_MS));
            step.run();
        }
    }
}
