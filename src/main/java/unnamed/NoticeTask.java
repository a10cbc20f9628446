package unnamed;

import android.widget.Toast;

import app.belleto.app.MainActivity;

/**
 * Tells the operator about something that happened off the main thread. Two shapes:
 * the FT mode change notice, one phase of MainActivityBridge.changeOperatingMode, and a plain
 * message posted to the main thread, shown as a toast (variant 2) or on the status line.
 */
public final class NoticeTask implements Runnable {
    public final boolean fromRadio;
    public final MainActivityBridge bridge;
    public final FtMode mode;

    public final MainActivity activity;
    public final String message;
    public final boolean longDuration;
    public final int variant;

    /** The mode change notice; fromRadio is true when the radio, not the operator, asked for it. */
    public NoticeTask(boolean fromRadio, MainActivityBridge bridge, FtMode mode) {
        this.fromRadio = fromRadio;
        this.bridge = bridge;
        this.mode = mode;
        this.activity = null;
        this.message = null;
        this.longDuration = false;
        this.variant = -1;
    }

    public NoticeTask(MainActivity activity, String message, boolean longDuration, int variant) {
        this.fromRadio = false;
        this.bridge = null;
        this.mode = null;
        this.activity = activity;
        this.message = message == null ? "" : message;
        this.longDuration = longDuration;
        this.variant = variant;
    }

    @Override
    public void run() {
        if (bridge != null) {
            // A change the radio asked for is shown, since the operator did not make it; every
            // change is logged with its source.
            if (fromRadio) {
                bridge.logSystem("Radio changed FT mode to " + mode.label);
            }
            bridge.logInfoToFile("FT mode set to " + mode.label + " source=" + (fromRadio ? "radio" : "operator"));
            return;
        }
        if (variant == 2) {
            Toast.makeText(activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } else {
            ((ActivityBinding) activity.controllers.ui).showStatus(message);
        }
    }
}
