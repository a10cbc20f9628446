package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Styles a prompt once it is on screen (its buttons exist only then). Kind 0 is the activation
 * export prompt of MainActivityBridge.promptAdifExport: its buttons get the app theme of the
 * coordinator's activity, as the other prompts' buttons do (DialogSetupListener kind 2).
 */
public final class DialogShowAction implements DialogInterface.OnShowListener {
    public final SessionCoordinator coordinator;
    public final AlertDialog dialog;
    public final int kind;

    public DialogShowAction(SessionCoordinator coordinator, AlertDialog dialog, int kind) {
        this.coordinator = coordinator;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        switch (kind) {
            case 0: {
                Activity activity = (Activity) coordinator.host;
                new AppSupport(activity, ThemeColors.a(activity)).styleDialogButtons(dialog, 680);
                return;
            }
            default:
                throw new IllegalStateException("DialogShowAction kind " + kind + " is not a show step");
        }
    }
}
