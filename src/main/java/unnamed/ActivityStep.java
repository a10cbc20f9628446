package unnamed;

import app.belleto.app.MainActivity;

import java.util.function.BooleanSupplier;

/**
 * One step of the activity's runtime, chosen by kind. Kinds 0 to 3 are shutdown steps (time
 * acquisition, CW receive, waterfall, transmit meter dialog); like the other shutdown steps, each
 * does nothing when its target is null. Kinds 5 and 6 are the guards of the general and network
 * I/O executors: they answer whether the executor may still take work.
 */
public final class ActivityStep implements ThrowingRunnable, BooleanSupplier {
    public final MainActivity activity;
    public final int kind;

    public ActivityStep(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() throws Exception {
        switch (kind) {
            case 0: {
                // Stops GNSS and network time acquisition with the clock controller.
                ClockOwnerRef clockHolder = activity.clockHolder;
                if (clockHolder != null && clockHolder.service != null) {
                    clockHolder.service.close();
                }
                return;
            }
            case 1: {
                // The receive loop checks the mode state before every CW block, so clearing it
                // ends CW receive at the next block.
                FrequencyChanger tuner = activity.tuneController;
                if (tuner != null) {
                    tuner.modeState.cwReceiveActive = false;
                }
                return;
            }
            case 2: {
                WaterfallView waterfall = activity.panels.waterfall;
                if (waterfall != null) {
                    // Analysis results that finish after this are dropped; queued analysis is
                    // not started any more.
                    waterfall.disposed = true;
                    waterfall.analysisExecutor.shutdownNow();
                }
                return;
            }
            case 3: {
                TxMeterDialog dialog = activity.panels.txMeterDialog;
                if (dialog != null) {
                    dialog.close();
                }
                return;
            }
            default:
                throw new IllegalStateException("ActivityStep kind " + kind + " is not a shutdown step");
        }
    }

    /** Kinds 5 and 6: work is taken only until the activity starts shutting down. */
    @Override
    public boolean getAsBoolean() {
        switch (kind) {
            case 5:
            case 6:
                return !activity.shuttingDown;
            default:
                throw new IllegalStateException("ActivityStep kind " + kind + " is not an executor guard");
        }
    }
}
