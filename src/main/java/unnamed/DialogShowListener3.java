/*
 * When its dialog is shown, this registers the dialog with the owning TxMeterDialog. When
 * requiresInput is false, it also disables the positive button. Both branches of the mode switch
 * run the same steps, so mode does not change the behavior.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final int mode;
    public final TxMeterDialog owner;
    public final AlertDialog dialog;
    public final boolean requiresInput;

    public DialogShowListener3(TxMeterDialog owner, AlertDialog dialog,
                                boolean requiresInput, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
        this.requiresInput = requiresInput;
    }

    @Override
    public final void onShow(DialogInterface d) {
        switch (mode) {
            case 0:
                owner.trackDialog(dialog);
                if (!requiresInput) {
                    // The work runs in onShow because an AlertDialog's buttons exist only after it
                    // has been created, so getButton here returns the real button.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(false);
                }
                break;
            default:
                owner.trackDialog(dialog);
                if (!requiresInput) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(false);
                }
        }
    }
}
