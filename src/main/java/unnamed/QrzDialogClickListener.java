/*
 * Handles the two QRZ dialog buttons on a LogbookView. Action 0 checks the entered credentials and
 * hands them to a background task; any other action opens a confirmation to forget them. While the
 * check is submitted, the button is disabled and relabelled. This listener restores the button
 * only when the task could not be submitted.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.belleto.app.R;

public final class QrzDialogClickListener implements View.OnClickListener {
    public final int action;
    public final LogbookView owner;

    public QrzDialogClickListener(LogbookView sessionDialog, int i) {
        this.action = i;
        this.owner = sessionDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LogbookView sessionDialog = this.owner;
                final ThemeColors dialogContext = sessionDialog.theme;
                final Object dialog = sessionDialog.summary;
                final String name = ((EditText) sessionDialog.buttonPool).getText().toString();
                final String apiKey = ((EditText) sessionDialog.buttons).getText().toString();
                // Whitespace-only input counts as missing, but the task receives the untrimmed
                // text.
                if (!name.trim().isEmpty() && !apiKey.trim().isEmpty()) {
                    ((Button) sessionDialog.pendingRefresh).setEnabled(false);
                    ((Button) sessionDialog.pendingRefresh).setText(R.string.qrz_validating);
                    sessionDialog.setStatus(dialogContext.secondaryText, "Contacting QRZ Callbook…");
                    final DensityHolder services = (DensityHolder) sessionDialog.helper;
                    // The task is built with the view, both strings and the dialog's summary
                    // object.
                    CallbackTask task = new CallbackTask(sessionDialog, name, apiKey, dialog, 20);
                    ScopedTasks scopedTasks = (ScopedTasks) services.state.collaborator;
                    // A false submit means the task never starts; the button is re-enabled and
                    // relabelled so the user can try again.
                    if (!scopedTasks.submit(task, "qrz-credential-validation")) {
                        ((Button) sessionDialog.pendingRefresh).setEnabled(true);
                        ((Button) sessionDialog.pendingRefresh).setText(R.string.qrz_validate_save);
                        sessionDialog.setStatus(dialogContext.orange, "Validation could not start because BelleTo is stopping.");
                        return;
                    }
                    return;
                }
                sessionDialog.setStatus(dialogContext.orange, "Enter both QRZ username and password.");
                return;
            default:
                LogbookView logbookView = this.owner;
                final Object dialogController = logbookView.summary;
                // The cancel button has no listener and only dismisses; the forget button runs
                // DialogClickListener2 with the view and its summary object.
                AlertDialog create = new AlertDialog.Builder((Activity) logbookView.host).setTitle(R.string.qrz_forget_credentials_title).setMessage(R.string.qrz_forget_credentials_message).setPositiveButton(R.string.action_forget, new DialogClickListener2(9, logbookView, dialogController)).setNegativeButton(R.string.action_cancel, null).create();
                // The dialog is stored on the view before its listeners are attached and it is
                // shown.
                logbookView.root = create;
                create.setOnDismissListener(new DismissListener3(11, logbookView, create));
                create.setOnShowListener(new DialogSetupListener(logbookView, create, 6));
                create.show();
                return;
        }
    }
}
