/*
 * Clears a DialogHost's reference to a dialog once that dialog is dismissed: kind 0 targets
 * searchDialog, and any other kind targets activeDialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final DialogHost requester;
    public final AlertDialog dialog;

    public DismissListener2(DialogHost requester, AlertDialog dialog, int i) {
        this.kind = i;
        this.requester = requester;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int i = this.kind;
        AlertDialog alertDialog = this.dialog;
        DialogHost dialogHost = this.requester;
        switch (i) {
            case 0:
                // The add-location search dialog (ClickDispatcher2 kind 13 stores it in searchDialog).
                if (dialogHost.searchDialog == alertDialog) {
                    // The identity check leaves the field alone if a newer dialog has already
                    // replaced this one, so dismissing an old dialog cannot drop the newer
                    // reference.
                    dialogHost.searchDialog = null;
                }
                return;
            default:
                // The location chooser (ActionConsumer3 kind 11 stores it in activeDialog).
                if (dialogHost.activeDialog == alertDialog) {
                    dialogHost.activeDialog = null;
                }
                return;
        }
    }
}
