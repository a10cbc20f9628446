package unnamed;

/**
 * The weather-alert presenter's way to the main thread; resource is the scheduler its refresh
 * results are posted through.
 */
public final class AlertSchedulerWrapper {
    public final AlertScheduler resource;

    public AlertSchedulerWrapper(AlertScheduler resource) {
        this.resource = resource;
    }
}
