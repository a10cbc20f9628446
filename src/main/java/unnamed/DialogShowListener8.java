/*
 * Applies the host menu's configureDialog to the stored alert dialog once that dialog has been
 * shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener8 implements DialogInterface.OnShowListener {

    public final int mode;
    public final DiagnosticMenu host;
    public final AlertDialog dialog;

    public DialogShowListener8(DiagnosticMenu host, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Mode 0 and every other mode take the same path. The stored dialog, not the argument
        // passed to onShow, is the one configured.
        switch (this.mode) {
            case 0: {
                this.host.configureDialog(this.dialog);
                return;
            }
            default: {
                this.host.configureDialog(this.dialog);
                return;
            }
        }

    }
}
