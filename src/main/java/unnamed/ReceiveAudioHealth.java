/*
 * Keeps an activity, a calibration controller and a clock bridge, plus a progress monitor.
 * statusText is volatile so other threads see updates to it.
 */
package unnamed;

import android.app.Activity;

public final class ReceiveAudioHealth {
    public final ProgressState monitor = new ProgressState();
    public volatile String statusText = "";
    public final Activity activity;
    public final CalibrationController dependencies;
    public final MainActivityBridge clock;

    public ReceiveAudioHealth(Activity activity, CalibrationController dependencies,
                              MainActivityBridge clock) {
        // A null controller is reported through Checks.fail; if that returns, throw null raises a
        // NullPointerException.
        if (dependencies == null) {
            Checks.fail("Receive-audio health dependencies are required.");
            throw null;
        }
        this.activity = activity;
        this.dependencies = dependencies;
        this.clock = clock;
    }

}
