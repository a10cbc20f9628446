package unnamed;

/**
 * One step run on the activity bridge. Kinds 2 and 3 are phases of
 * MainActivityBridge.changeOperatingMode: FT8 and FT4 use different dial frequencies and slot
 * lengths, so kind 2 redraws the radio line (band and dial frequency) and kind 3 the status line
 * and its controls for the new mode. Kind 10 follows a TX restart (SessionAdapter.afterTransmitRestart,
 * whose own steps log the restart and redraw the controls): it redraws the status line. Kind 19 is
 * the log storage's readiness refresh as the app comes to the foreground (AppSupport.onForeground):
 * the log store's worker prunes the logbook backups and completes the readiness (ReadinessTask
 * kind 0), whose main-thread step shows the workflow and then redraws the status line.
 */
public final class BridgeTask implements Runnable {
    public final MainActivityBridge bridge;
    public final int kind;

    public BridgeTask(MainActivityBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2 -> bridge.refreshRadioDisplay();
            case 3 -> {
                bridge.refreshStatus();
                bridge.refreshControls();
            }
            case 10 -> bridge.refreshStatus();
            case 19 -> {
                RadioOperatingController storage = bridge.activity.radioController;
                ((LogStore) storage.first).enqueue(new ReadinessTask(storage, new RunOnceRunnable(bridge::refreshStatus), 0));
            }
            default -> throw new IllegalStateException("No bridge step of kind " + kind);
        }
    }
}
