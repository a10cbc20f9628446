/*
 * Handles a click by branching on the kind fixed at construction, reading its five Object fields
 * as different types in each branch. Kinds 0, 1 and 2 ask the logbook view to confirm queueing a
 * QSO record for an upload. Each of those kinds passes its own label string and a QueueCallback
 * built on the view's presenter. Any other kind checks a callsign typed into a dialog. A callsign
 * that fails the check gets an error on the field; otherwise it is copied to the controller's
 * field, the submit button is disabled, and a save is submitted through the activity's decode
 * queue.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ActionClickListener4
implements View.OnClickListener {
    /**
     * Chooses the branch in onClick, and each branch casts the Object fields to the types it
     * expects, so a field whose type does not match its kind fails with ClassCastException only
     * when the click arrives.
     */
    public final int kind;
    public final TextView button;
    public final Object context;
    public final Object dialog;
    public final Object flag;
    public final Object owner;

    /**
     * The argument order differs from the field order: owner comes first and kind last.
     */
    public ActionClickListener4(Object owner, Object context, TextView button, Object dialog, Object flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
        this.button = button;
        this.dialog = dialog;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                LogbookView logbookView = (LogbookView) this.owner;
                QsoRecord2 record = (QsoRecord2) this.context;
                TaskRunner taskRunner3 = (TaskRunner) this.dialog;
                ActivationController activationController = (ActivationController) this.flag;
                ActivityBinding presenter = (ActivityBinding) logbookView.presenter;
                // The queue code does not follow the kind: kind 0 passes 1 with the Club Log
                // label, kind 1 passes 0 with the LoTW label, and kind 2 passes 2 with the QRZ
                // label.
                QueueCallback callback = new QueueCallback(presenter, 1);
                Button detail = (Button) activationController.detail;
                // The view gets the record, label and callback together with the clicked button,
                // the task runner and the controller's detail button.
                logbookView.confirmUpload(record, R.string.logbook_queue_clublog, callback, this.button, taskRunner3, detail);
                return;
            }
            case 1: {
                LogbookView logbookView = (LogbookView) this.owner;
                QsoRecord2 record = (QsoRecord2) this.context;
                TaskRunner taskRunner3 = (TaskRunner) this.dialog;
                ActivationController activationController = (ActivationController) this.flag;
                ActivityBinding presenter = (ActivityBinding) logbookView.presenter;
                QueueCallback callback = new QueueCallback(presenter, 0);
                Button detail = (Button) activationController.detail;
                logbookView.confirmUpload(record, R.string.logbook_queue_lotw, callback, this.button, taskRunner3, detail);
                return;
            }
            case 2: {
                LogbookView logbookView = (LogbookView) this.owner;
                QsoRecord2 record = (QsoRecord2) this.context;
                TaskRunner taskRunner3 = (TaskRunner) this.dialog;
                ActivationController activationController = (ActivationController) this.flag;
                ActivityBinding presenter = (ActivityBinding) logbookView.presenter;
                QueueCallback callback = new QueueCallback(presenter, 2);
                Button detail = (Button) activationController.detail;
                logbookView.confirmUpload(record, R.string.logbook_queue_qrz, callback, this.button, taskRunner3, detail);
                return;
            }
            default: {
                // In this branch owner is the radio operating controller, context is the callsign
                // field, button is the submit button, dialog is the open dialog, and flag is an
                // AtomicBoolean that is handed on to the consumer.
                RadioOperatingController radioOperatingController = (RadioOperatingController) this.owner;
                EditText input = (EditText) this.context;
                View submitButton = (Button) this.button;
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                AtomicBoolean done = (AtomicBoolean) this.flag;
                // The typed text goes through normalizeUpper before the shape check, so the value
                // that is checked, shown and saved is the normalized form, not the raw input.
                String callsign = BelletoUtils.normalizeUpper(input.getText().toString());
                if (!BelletoUtils.hasCallsignShape(callsign)) {
                    // On a failed check the dialog stays open: the error text is looked up through
                    // the controller's first slot used as an Activity, and focus goes back to the
                    // field so it can be corrected.
                    input.setError(((Activity) radioOperatingController.first).getString(R.string.callsign_invalid));
                    input.requestFocus();
                } else {
                    ((EditText) radioOperatingController.third).setText(callsign);
                    // Disabling the button before the asynchronous submit stops further clicks
                    // while the save is pending; the same button is also passed to the consumer.
                    submitButton.setEnabled(false);
                    // In the onboarding layout the fourth slot is the radio panel (DialogShowListener's
                    // default kind reads it so); its activity's decode queue takes the save.
                    RadioPanelController state = (RadioPanelController) radioOperatingController.fourth;
                    ResultConsumer consumer = new ResultConsumer(radioOperatingController, alertDialog, submitButton, input, done, callsign, 1);
                    DecodeQueue queue = state.host.host.activity.decodeStore;
                    // The work submitted is whatever honorFreshRReport returns from the queue's
                    // context hub, and the consumer built with code 1 receives its result.
                    queue.submit(((RuntimeServiceHub) queue.context).honorFreshRReport(), consumer);
                }
                return;
            }
        }
    }
}
