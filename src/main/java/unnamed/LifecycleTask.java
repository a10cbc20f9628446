package unnamed;

/**
 * A step of the activity lifecycle that runs later on the UI scheduler, by kind. Kind 5 is the
 * last step of coming to the foreground (AppSupport.onForeground schedules it after the radio,
 * location and storage refreshes): unless the lifecycle stopped meanwhile, the operating view is
 * redrawn so it shows the refreshed states. A failure is reported by the runner, not thrown.
 */
public final class LifecycleTask implements Runnable {
    public final LifecycleRunner lifecycle;
    public final int kind;

    public LifecycleTask(LifecycleRunner lifecycle, int kind) {
        this.lifecycle = lifecycle;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                LifecycleRunner runner = this.lifecycle;
                if (!runner.running) {
                    return;
                }
                runner.runSafely(runner.host::refreshOperatingView, "foreground view refresh");
                return;
            }
            default:
                throw new IllegalStateException("Unknown lifecycle task kind " + kind);
        }
    }
}
