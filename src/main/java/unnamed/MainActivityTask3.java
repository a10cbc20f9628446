/*
 * Routes a message by kind. Kind 0 appends it to the status log, kind 2 shows it as an alert, and
 * every other kind shows it through the notifier's showMessage.
 */
package unnamed;

import app.belleto.app.MainActivity;

/**
 * Passes a message to one of the activity's panels, selected by kind.
 */
public final class MainActivityTask3 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String message;

    public MainActivityTask3(MainActivity activity, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The status log panel (StatusCoordinator) may be absent; the message is then
                // dropped.
                StatusCoordinator statusLog = (StatusCoordinator) activity.controllers.status;
                if (statusLog != null) {
                    statusLog.appendLog(message, false);
                }
                break;
            }
            case 1: {
                // Only kind 0 checks for a missing target; the notifier branches expect
                // activity.components.notifier to be present.
                ActivityBridge bridge3 = activity.components;
                ActivityBinding bridge = (ActivityBinding) bridge3.notifier;
                bridge.showMessage(message);
                break;
            }
            case 2: {
                ActivityBridge bridge1 = activity.components;
                ActivityBinding bridge2 = (ActivityBinding) bridge1.notifier;
                bridge2.showAlert(message);
                break;
            }
            case 3: {
                String message = this.message;
                MainActivity activity = this.activity;
                ((ActivityBinding) activity.components.notifier).showMessage(message);
                break;
            }
            case 4: {
                String message = this.message;
                MainActivity activity = this.activity;
                ((ActivityBinding) activity.components.notifier).showMessage(message);
                break;
            }
            // Any kind outside 0 to 4 behaves like kind 1.
            default: {
                ActivityBinding bridge = (ActivityBinding) activity.components.notifier;
                bridge.showMessage(message);
                break;
            }
        }
    }
}
