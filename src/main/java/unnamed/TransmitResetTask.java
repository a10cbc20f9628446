/*
 * Runnable that passes its MeterReadings frame to the activity's PowerSwrMonitor with update code
 * 3, and does nothing when the frame is null. Both action branches behave the same.
 */
package unnamed;

import app.belleto.app.MainActivity;

public final class TransmitResetTask implements Runnable {
    public final int action;

    public final MainActivity activity;

    public final MeterReadings request;

    public TransmitResetTask(MainActivity activity, MeterReadings request, int action) {
        this.action = action;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        int mode = this.action;
        MeterReadings frame = this.request;
        MainActivity activity = this.activity;
        // Action 0 and the default branch run identical code, so the action value does not change
        // the result.
        switch (mode) {
        case 0: {
            PowerSwrMonitor meter = activity.powerSwrMonitor;
            // A task created with a null frame makes no update, although powerSwrMonitor is still
            // read from the activity first.
            if (frame != null) {
                meter.update(3, frame);
            }
            break;
        }
        default: {
            PowerSwrMonitor meter = activity.powerSwrMonitor;
            if (frame != null) {
                meter.update(3, frame);
            }
        }
        }
    }
}
