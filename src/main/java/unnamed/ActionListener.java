/*
 * Runs one of three UI actions when a dialog is dismissed, chosen by the action code. Code 0 opens
 * the main menu, and if that throws it falls back to closing the dialog, logging and showing a
 * toast. Code 1 refreshes the control panel, the operating view and the log panel. Any other value
 * clears the pending call input and detaches the callsign field from the status panel.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Toast;

import app.belleto.app.MainPanelController;
import app.belleto.app.R;

public final class ActionListener implements DismissCallback {
    /**
     * Selects the branch in run: 0, 1, or any other value as the default.
     */
    public final int action;
    public final MainPanelController owner;

    public ActionListener(MainPanelController owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                var hostOwner = owner.host;
                hostOwner.logInfoToFile("UI|event=TAP|action=main-menu");
                var activity = hostOwner.activity;
                // Any RuntimeException here dismisses the
                // current dialog. It also logs only the exception class name and shows a toast.
                try {
                    hostOwner.activity.views.hintsPanel.showMainMenu();
                } catch (RuntimeException error) {
                    // Reads the hints panel again and dismisses its current dialog only when the
                    // panel exists, so the failure handler does not throw on a missing panel.
                    var menu = activity.views.hintsPanel;
                    if (menu != null) {
                        menu.dismissQuietly((AlertDialog) menu.currentDialog);
                    }
                    hostOwner.logInfoToFile("UI|event=MAIN_MENU_FAILED|error="
                            + error.getClass().getSimpleName());
                    Toast.makeText(activity, R.string.menu_open_failed, Toast.LENGTH_LONG).show();
                }
            }
            case 1 -> {
                var activity = owner.host.activity;
                var hostOwner = owner.host;
                hostOwner.activity.controlPanel.update();
                hostOwner.refreshOperatingView();
                ((LogPanel) activity.components.logPanel).refresh();
            }
            default -> {
                var activity = owner.host.activity;
                // Clears the pending flag before the callsign field is detached from the status
                // panel.
                activity.callInputPending = false;
                var statusView = activity.views.statusPanel;
                var callInput = activity.views.callsignEdit;
                statusView.detachFromParent(callInput);
            }
        }
    }
}
