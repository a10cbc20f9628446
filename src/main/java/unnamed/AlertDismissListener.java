/*
 * Handles a dialog's dismissal in one of two ways chosen by kind: kind 0 hands the dialog to the
 * panel's onDialogDismissed, and any other kind clears the panel's presenter field.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class AlertDismissListener
implements DialogInterface.OnDismissListener {
    public final int kind;
    public final QrzLogbookPanel owner;
    public final AlertDialog dialog;

    public AlertDismissListener(QrzLogbookPanel qrzLogbookPanel, AlertDialog alertDialog, int n) {
        this.kind = n;
        this.owner = qrzLogbookPanel;
        this.dialog = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                QrzLogbookPanel qrzLogbookPanel = this.owner;
                AlertDialog alertDialog = this.dialog;
                qrzLogbookPanel.onDialogDismissed(alertDialog);
                return;
            }
        }
        AlertDialog alertDialog = this.dialog;
        QrzLogbookPanel qrzLogbookPanel = this.owner;
        // The presenter is cleared only while it is still this dialog, so a dialog shown after
        // this one stays in place.
        if ((AlertDialog)qrzLogbookPanel.presenter != alertDialog) return;
        qrzLogbookPanel.presenter = null;
    }
}
