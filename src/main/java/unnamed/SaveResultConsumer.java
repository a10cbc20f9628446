/*
 * Handles the result of a workspace save. It ignores the result when the page is closed or a newer
 * save has started, which it detects by comparing requestId with saveCount. Otherwise it enables
 * the button again, shows feedback and raises a long toast. A successful save warns when the
 * station setup controls changed while the save ran.
 */
package unnamed;

import android.app.Activity;
import android.widget.Button;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.function.Consumer;

public final class SaveResultConsumer implements Consumer {
    public final WorkspacePage workspace;
    public final long requestId;
    public final Button saveButton;

    public SaveResultConsumer(long requestId, WorkspacePage workspacePage, Button button) {
        this.workspace = workspacePage;
        this.requestId = requestId;
        this.saveButton = button;
    }

    @Override
    public final void accept(Object obj) {
        Outcome outcome = (Outcome) obj;
        WorkspacePage workspacePage = this.workspace;
        // Results from older saves are dropped, so only the latest request updates the button and
        // toast.
        if (!workspacePage.closed && this.requestId == workspacePage.saveCount) {

            Activity activity = (Activity) workspacePage.host;
            this.saveButton.setEnabled(true);
            workspacePage.updateFeedback(outcome);
            String message;
            if (!outcome.success) {
                message = outcome.message;
            } else {
                StationSetupPanel mapControllerObj = ((MainActivity)((AppSupport)workspacePage.section).primary).views.mapController;
                // A null lastValues counts as unchanged. Otherwise the saved values are compared
                // with the controls' current values to choose the message.
                message = (mapControllerObj.lastValues == null || mapControllerObj.lastValues.equals(mapControllerObj.collectControlValues()))
                    ? activity.getString(R.string.workspace_saved)
                    : activity.getString(R.string.settings_changed_during_save);
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
