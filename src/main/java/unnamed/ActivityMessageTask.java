package unnamed;

import app.belleto.app.MainActivity;

/**
 * Carries a message to the main thread, where the activity's UI binding takes it: variants 0 and
 * 4 show it as the status, 1 logs it, 2 logs a trace line, 3 adds it to the status log and 5 posts
 * it as a notice.
 */
public final class ActivityMessageTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int variant;

    public ActivityMessageTask(MainActivity activity, String message, int variant) {
        this.activity = activity;
        this.message = message;
        this.variant = variant;
    }

    @Override
    public void run() {
        ActivityBinding ui = (ActivityBinding) activity.controllers.ui;
        switch (variant) {
            case 1:
            case 2:
                ui.log(message);
                break;
            case 3:
                ((StatusCoordinator) activity.controllers.status).appendLog(message, false);
                break;
            case 5:
                ui.notice(message);
                break;
            default:
                ui.showStatus(message);
                break;
        }
    }
}
