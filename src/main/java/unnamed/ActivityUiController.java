package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The activity's screen while no radio runtime is attached: it keeps the saved state for the
 * runtime that attaches later, and shows why the operating screen is not there yet.
 */
public final class ActivityUiController {
    public final Activity activity;
    /** The state saved by the previous instance, or null on a fresh start. */
    public final Bundle savedState;
    private TextView messageView;

    public ActivityUiController(Activity activity, Bundle savedState) {
        this.activity = activity;
        this.savedState = savedState;
    }

    /** Shows the message as the whole content view, replacing any earlier startup message. */
    public void showStartupMessage(String message) {
        if (messageView == null) {
            messageView = new TextView(activity);
            int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            messageView.setPadding(padding, padding, padding, padding);
            messageView.setGravity(Gravity.CENTER);
            activity.setContentView(messageView);
        }
        messageView.setText(message);
    }
}
