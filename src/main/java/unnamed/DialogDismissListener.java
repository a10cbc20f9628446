/*
 * Runs the cleanup after one of several dialogs is dismissed, with kind choosing the branch and so
 * the real types of owner and callback. Each branch clears the owner's dialog field only when it
 * still points at the dismissed dialog, so a newer dialog opened in the meantime keeps its
 * reference. The branch then runs its follow-up, such as a callback, clearing a text view or
 * showing a pending stop alert.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * Shared {@link DialogInterface.OnDismissListener} whose behaviour is selected by {@link #kind}:
 * each kind clears the owner's reference to the dismissed dialog and then runs its follow-up work.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;
    public final Object owner;
    public final Object callback;
    public final AlertDialog dialog;

    /**
     * Fixes kind 3, so owner is a DiagnosticMenu and callback is the message view that is cleared
     * on dismiss.
     */
    public DialogDismissListener(DiagnosticMenu owner, TextView message, AlertDialog dialog) {
        this.kind = 3;
        this.owner = owner;
        this.callback = message;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                ActivationLocationMap presenter = (ActivationLocationMap) this.owner;
                AlertDialog mapDialog = this.dialog;
                CallbackTask runnable = (CallbackTask) this.callback;
                if (presenter.mapDialog == mapDialog) {
                    presenter.mapDialog = null;
                }
                // The list dialog field is nulled before the dialog is dismissed, so any listener
                // fired by that dismissal already sees it gone.
                Dialog dialog2 = presenter.listDialog;
                presenter.listDialog = null;
                if (dialog2 != null) {
                    // A failing dismiss is swallowed so that the callback below still runs.
                    try {
                        dialog2.dismiss();
                    } catch (RuntimeException | LinkageError exception) {
                    }
                }
                runnable.run();
                return;
            }
            case 1: {
                AlertDialogHolder holder = (AlertDialogHolder) this.owner;
                AlertDialog shownDialog = this.dialog;
                DismissAction action = (DismissAction) this.callback;
                if ((AlertDialog) holder.dialog == shownDialog) {
                    holder.dialog = null;
                    holder.dialogExtras = null;
                }
                // Unlike kind 2, the action runs even when the holder has already moved on to
                // another dialog.
                action.run();
                return;
            }
            case 2: {
                LotwBackupDialogController controller = (LotwBackupDialogController) this.owner;
                AlertDialog openedDialog = this.dialog;
                Runnable runnableRunnable = (Runnable) this.callback;
                if (controller.currentDialog == openedDialog) {
                    controller.currentDialog = null;
                    controller.currentOnDismiss = null;
                    // The callback runs only while this dialog is still current, so a stale
                    // dismissal does nothing.
                    runnableRunnable.run();
                }
                return;
            }
            case 3: {
                DiagnosticMenu view = (DiagnosticMenu) this.owner;
                TextView textView = (TextView) this.callback;
                AlertDialog alertDialog = this.dialog;
                view.getClass();
                // The message is cleared whether or not this dialog is still the tracked one.
                textView.setText("");
                if ((AlertDialog) view.secondCloseable == alertDialog) {
                    view.secondCloseable = null;
                }
                return;
            }
            default: {
                TransmitStopAlert manager = (TransmitStopAlert) this.owner;
                AlertDialog alertDialog2 = this.dialog;
                TransmitStopInfo bind = (TransmitStopInfo) this.callback;
                if (manager.dialog == alertDialog2) {
                    manager.dialog = null;
                }
                // The shown flag is reset in every case, but the clock update and any re-show are
                // skipped while the activity is finishing.
                manager.shown = false;
                if (!manager.host.activity.isFinishing()) {
                    manager.host.activity.services.clock.onAlertDismissed();
                    // A newer status arrived while this alert was open: show it now.
                    if (manager.status != null && manager.status != bind) {
                        manager.showStopAlert();
                    }
                }
                return;
            }
        }
    }

    /**
     * General constructor for the other kinds; the caller must pass owner and callback types that
     * match the branch for kind.
     */
    public DialogDismissListener(Object owner, AlertDialog dialog, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.callback = callback;
    }
}
