package unnamed;

import app.belleto.app.Decoder;
import app.belleto.app.MainActivity;

/**
 * The first two phases of MainActivityBridge.changeOperatingMode, once the mode controller has
 * taken the new mode. Kind 0 moves the decoder's window history to the new mode, so slots are
 * counted in its length from now on; kind 1 drops the CQ-response authorization and the open CQ
 * window, which were timed in the old mode's slots.
 */
public final class ModeApplyTask implements Runnable {
    public final MainActivityBridge bridge;
    public final FtMode mode;
    public final int kind;

    public ModeApplyTask(MainActivityBridge bridge, FtMode mode, int kind) {
        this.bridge = bridge;
        this.mode = mode;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        switch (kind) {
            case 0 -> {
                Decoder decoder = activity.decoder;
                if (decoder != null) {
                    decoder.reporter.recordObservation(bridge.getClockMillis(), mode, "FT mode changed to " + mode.label);
                }
            }
            case 1 -> {
                TimedFlag pending = activity.cqResponse;
                long window = activity.cqResponseWindow;
                activity.cqResponse = null;
                activity.cqResponseWindow = -1L;
                if (pending != null || window >= 0L) {
                    bridge.logByKind("CQ response window cleared: reason='FT mode changed to " + mode.label + "'");
                }
            }
            default -> throw new IllegalStateException("No mode phase of kind " + kind);
        }
    }
}
