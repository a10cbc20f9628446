/*
 * Handles the logbook's clear buttons: type 0 clears the Normal log and any other type clears all
 * logs. On each click it gets the QSO log store from the main activity through the logbook's
 * presenter. It refuses with a message when there is nothing to clear, a QSO or activation is
 * running, or confirmations are pending. Otherwise it opens a confirmation dialog whose positive
 * button hands the store, button and done runnable to a separate handler. The pending
 * confirmations are copied from the completion controller's queue under that queue's lock.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;

public final class ClearClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 for the Normal log, any other value for all logs.
     */
    public final int type;
    public final LogbookView owner;
    public final Button button;
    /**
     * onClick never runs this itself; it only passes it on to the dialog's positive-button
     * handler.
     */
    public final Runnable onDone;

    public ClearClickListener(LogbookView owner, Button button, Runnable onDone, int type) {
        this.type = type;
        this.owner = owner;
        this.button = button;
        this.onDone = onDone;


    }

    @Override
    public final void onClick(View view) {
        LogbookView logbook = owner;
        Button button = this.button;
        Runnable runlog = onDone;
        // The logbook's presenter is the screen's ActivityBinding. Store is looked up at click time;
        // when it is null the click does nothing.
        ActivityBinding presenter = (ActivityBinding) logbook.presenter;
        MainActivity activity = presenter.activity;
        QsoLogStore store = activity.qsoLogStore;
        switch (this.type){
            case 0:
                if (store != null) {
                    // The logbook's host, cast to Activity, is the dialog's context and also
                    // supplies the plural message resources.
                    Context clearAllCancel = (Activity) logbook.host;
                    // The Normal log's QSOs are the pending (non-activation) entries of the log view.
                    List snapshots = activity.services.listPendingEntries();

                    if (snapshots.isEmpty()) {
                        presenter.showMessage("Normal log is already empty.");
                        return;
                    }

                    // Checked before the pending confirmations, so when a session is running its
                    // message is the one shown.
                    boolean activityRunning = activity.qsoSession.isActive();
                    boolean activationRunning = activity.qsoSession.isInProgress();
                    List<Descriptor> entries = pendingConfirmations(activity);

                    String value;

                    if (activityRunning || activationRunning) {
                        value = "Finish or end the current QSO before clearing the Normal log.";

                    } else {
                        value = "";

                        if (entries != null) {
                            for (Descriptor entry :
                                    entries) {
                                // Only unconfirmed requests block (a card still in review); null
                                // entries and entries without a record are skipped.
                                if (entry != null && entry.record != null && entry.state == 0) {
                                    value =
                                            "Resolve the pending Normal QSO log confirmation before clearing the Normal log.";
                                    break;
                                }
                            }
                        }
                    }

                    if (!value.isEmpty()) {
                        presenter.showMessage(value);
                        return;
                    }


                    // The snapshot size both selects the plural form and fills the number, e.g. 3
                    // pending entries give a message showing 3. The same snapshot list is handed
                    // to the positive handler.
                    new AlertDialog.Builder(clearAllCancel)
                            .setTitle(R.string.clear_normal_log_title)
                            .setMessage(clearAllCancel.getResources()
                                    .getQuantityString(
                                            R.plurals.clear_normal_log_message,
                                            snapshots.size(),
                                            snapshots.size()))
                            .setPositiveButton(R.string.clear_normal_log_action,
                                    new DialogClickHandler(store,snapshots,button,runlog,2))
                            .setNegativeButton(
                                    R.string.action_cancel,
                                    null)
                            .show();
                }
                // Case 0 returns here whether or not the store was present, so it never falls into
                // the all-logs branch.
                return;
            default:
                if (store != null) {
                    Context clearAllCancel = (Activity) logbook.host;
                    // The total adds the activity's pending entries to the non-pending entries of
                    // the logbook owner cast to RuntimeServiceHub, e.g. 2 pending and 5 others
                    // give 7.
                    int logTotal = activity.services.listPendingEntries().size()
                            + ((RuntimeServiceHub) logbook.owner).listNonPendingEntries().size();

                    if (logTotal == 0) {
                        presenter.showMessage("All logs are already empty.");
                        return;
                    }

                    String value = "";
                    boolean switchAccounts = activity.qsoSession.isActive();
                    boolean syncCall = activity.qsoSession.isInProgress();
                    // Unlike the Normal-log branch, an active activation from the presenter also
                    // blocks clearing everything.
                    boolean currentCall = presenter.currentActivation().isActive();
                    List<Descriptor> pending = pendingConfirmations(activity);

                    // Here any pending confirmation blocks, whatever its state; the Normal-log
                    // branch only blocks on non-null state-0 entries that have a record.
                    if (switchAccounts || syncCall || currentCall) {
                        value = "End the current QSO and activation before clearing all logs.";
                    } else if (pending != null && !pending.isEmpty()) {
                        value = "Resolve pending QSO log confirmations before clearing all logs.";
                    }

                    if (!value.isEmpty()) {
                        presenter.showMessage(value);
                    } else {
                        // logTotal both fills the plural message and goes to the positive handler,
                        // so the handler gets the count the dialog showed.
                        new AlertDialog.Builder(clearAllCancel)
                                .setTitle(R.string.clear_all_logs_title)
                                .setMessage(clearAllCancel
                                        .getResources().getQuantityString(
                                                R.plurals.clear_all_logs_message,
                                                logTotal,
                                                logTotal))
                                .setPositiveButton(R.string.clear_all_logs_action,
                                        new ClearLogsClickListener(logTotal,store,button,runlog))
                                .setNegativeButton(
                                        R.string.action_cancel,
                                        null)
                                .show();
                    }
                }
    }
}

    /**
     * The QSOs waiting for their log confirmation: the pending entries of the completion
     * controller's log queue, copied under the queue's lock.
     */
    private static List<Descriptor> pendingConfirmations(MainActivity activity) {
        // The copy is made inside the synchronized block, so the returned list can be iterated
        // after the lock is released.
        DecodeQueue queue = activity.qsoCompletion.client;
        synchronized (queue) {
            return new ArrayList<Descriptor>(queue.pending);
        }
    }
}
