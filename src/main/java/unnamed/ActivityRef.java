package unnamed;

import app.belleto.app.MainActivity;

/**
 * A reference to the activity that readers reach through its activity field (the status ticker's
 * owner, the spot controller's ref). Kind 25 is the startup gate's hook: run once the startup
 * work is done, it opens the gate and makes up the radio refresh that a resume held back while
 * the gate was pending.
 */
public final class ActivityRef implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityRef(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 25) {
            throw new IllegalStateException("ActivityRef kind " + kind + " is not a runnable step");
        }
        StartupGate gate = activity.startupGate;
        if (gate == null || !gate.pending) {
            return;
        }
        gate.complete();
        ((ActivityBinding) activity.services.dispatcher).refreshRadioState();
        // So are the GPS updates it held back (AppSupport.onForeground).
        activity.locationServices.engine.gnss.start();
    }
}
