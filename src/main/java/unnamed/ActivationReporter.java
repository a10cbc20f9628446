package unnamed;

import app.belleto.app.MainActivity;

/**
 * Reports the end of an activation (MainActivity.activationReporter) to what the activation
 * feeds: the activity log gets a line with the reference, session, reason and cause; the POTA
 * auto-spot of the activation is disarmed (its status shows "Off"); and the "activation-ended"
 * event goes to the app's event listeners.
 */
public final class ActivationReporter {
    public final MainActivity activity;

    public ActivationReporter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The activation ended for reason (what the operator or the app gave) and cause (how it ended,
     * e.g. "operator-ended"). A null activation, or the normal log, reports nothing.
     */
    public void reportEnd(Activation activation, String sessionId, String reason, String cause) {
        if (activation == null || Activation.NORMAL_ID.equals(activation.id)) {
            return;
        }
        LifecycleRunner lifecycle = activity.lifecycleRunner;
        if (lifecycle != null) {
            MainActivityBridge bridge = lifecycle.host;
            bridge.logInfoToFile("Activation ended: reference=" + activation.reference
                    + " session=" + (sessionId == null ? "" : sessionId)
                    + " reason=" + (reason == null ? "" : reason)
                    + " cause=" + (cause == null ? "" : cause));
            bridge.armPotaSpot(activation, false);
        }
        activity.events.emit("activation-ended", false);
    }
}
