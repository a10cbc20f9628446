/*
 * Handles the outcome of saving an activation's upload settings. Both modes cast the result to
 * SettingsResult and the controller's host to MainActivityBridge. Mode 0 shows a toast on failure,
 * or on success saves the new activation and creates a backup, and then stops operating in either
 * case. Any other mode only saves the activation on success and does nothing on failure.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.function.Consumer;

public final class ActivationUploadCallback implements Consumer {
    public final int mode;
    public final ActivationController owner;

    public ActivationUploadCallback(ActivationController activationController, int mode) {
        this.mode = mode;
        this.owner = activationController;
    }

    @Override
    public final void accept(Object result) {
        switch (this.mode) {
            case 0: {
                SettingsResult outcome = (SettingsResult)result;
                ActivationController controller = this.owner;
                // Cleared before the outcome is checked, so the flag is reset whether or not the
                // save succeeded.
                controller.active = false;
                boolean success = outcome.isOk();
                MainActivityBridge manager = (MainActivityBridge)controller.host;
                MainActivity activity = manager.activity;
                if (!success) {
                    manager.showShortToast("Activation upload settings could not be saved.");
                } else {
                    Activation next = (Activation)outcome.value;
                    activity.logbookManager.saveActivity(next);
                    // The logs are backed up after the activity's upload choice changed.
                    ((ActivityBinding)activity.bindings.activityBinding).root.backupManager.createBackup("activity-upload-selection", false);
                }
                // Reached after both branches, so the bridge stops operating after a failed save
                // as well as a successful one.
                manager.stopOperating();
                return;
            }
            default: {
                SettingsResult outcome = (SettingsResult)result;
                ActivationController controller = this.owner;
                // Throws NullPointerException here if owner is null, before the outcome is read.
                controller.getClass();
                // In this mode a failure is dropped silently: no toast, no backup and no
                // stopOperating.
                if (!outcome.isOk()) {
                    return;
                }
                MainActivityBridge manager = (MainActivityBridge)controller.host;
                Activation next = (Activation)outcome.value;
                manager.activity.logbookManager.saveActivity(next);
            }
        }
    }
}
