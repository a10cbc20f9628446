package unnamed;

/**
 * The "UI task scheduler" runtime hook of the shutdown registry: stops the activity's UI task
 * scheduler, so no queued UI task runs against a torn-down screen.
 */
public final class SchedulerStop implements ThrowingRunnable {
    public final UiScheduler scheduler;

    public SchedulerStop(UiScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.shutdown();
    }
}
