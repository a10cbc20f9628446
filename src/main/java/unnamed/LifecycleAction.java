package unnamed;

/**
 * One pause or teardown step that acts on the activity's radio work rather than on its windows.
 * The kind selects the step; MainActivity logs each under the label in the comment beside it.
 * Tune, Auto Tune and SWR Sweep are stopped through their own controllers, so the radio is
 * restored as when the operator stops them.
 */
public final class LifecycleAction implements Runnable {
    public final RuntimeLifecycle lifecycle;
    public final int kind;

    public LifecycleAction(RuntimeLifecycle lifecycle, int kind) {
        this.lifecycle = lifecycle;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivityBridge host = lifecycle.host;
        switch (kind) {
            // "TX hold"
            case 0 -> host.holdTx();
            // "Tune stop"
            case 1 -> {
                TuneWorkflow tune = host.activity.tuneWorkflow;
                if (tune != null) {
                    tune.requestStop("Application paused; stopping and restoring Tune…");
                }
            }
            // "Auto Tune stop"
            case 2 -> {
                TuneWorkflow autoTune = host.activity.autoTuneWorkflow;
                if (autoTune != null) {
                    autoTune.requestStop("Application paused; stopping and restoring Auto Tune…");
                }
            }
            // "connection invalidation"
            case 3 -> host.invalidateConnection();
            // "SWR Sweep stop"
            case 4 -> {
                SwrSweepController sweep = host.activity.swrSweepController;
                if (sweep != null) {
                    sweep.stopSweep("Application paused; stopping and restoring SWR Sweep…");
                }
            }
            // "CQ stop"
            case 6 -> host.stopCq();
            // "TX abort"
            case 7 -> host.abortTx();
            // "watch pause"
            case 8 -> host.pauseWatch();
            // "spots screen pause"
            case 9 -> host.pauseSpotsScreen();
            // "station persistence"
            case 10 -> host.persistStation();
            default -> throw new IllegalStateException("Unknown lifecycle step " + kind);
        }
    }
}
