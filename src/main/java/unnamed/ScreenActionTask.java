package unnamed;

import android.app.Activity;
import android.app.Dialog;

import app.belleto.app.MainActivity;

/*
 * Runs one of several screen actions, selected by mode.
 */
public final class ScreenActionTask implements Runnable {

    public final RadioPanelController owner;

    public final int mode;

    public ScreenActionTask(RadioPanelController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Mode 0 refreshes the status bar and may rebuild the clock-authority panel. Mode 1
        // reloads the host. Any other value builds the activation dialog with a null argument:
        // the workspace controller's own dialog (its mode-0 companion) builds it.
        switch (this.mode) {
            case 0:
                RadioPanelController panel = this.owner;
                MainActivity activity = panel.host.host.activity;
                activity.statusBar.refresh();
                ClockAuthorityPanel ntpPanel = activity.panels.clockAuthorityPanel;
                // The status bar refresh runs even when no clock-authority panel exists.
                if (ntpPanel != null) {
                    Activity host = ntpPanel.activity;
                    // Rebuild the panel only while the activity is alive and no dialog is showing
                    if (!host.isFinishing() && !host.isDestroyed()) {
                        Dialog visible = ntpPanel.dialog;
                        if (visible == null || !visible.isShowing()) {
                            // Skipping the rebuild while a dialog is showing leaves that dialog
                            // untouched.
                            ntpPanel.buildPanel(false);
                        }
                    }
                }
                return;
            case 1:
                panel = this.owner;
                panel.host.refresh();
                return;
            default:
                panel = this.owner;
                ((ActivationDialogController) panel.host.host.activity.panels.activationDialog.companion).buildActivationDialog(null);
        }
    }
}
