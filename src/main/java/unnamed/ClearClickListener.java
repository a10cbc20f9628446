package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.belleto.app.R;

import java.util.List;

/**
 * Type 0 clears the Normal log; any other type clears all logs.
 */
public final class ClearClickListener implements View.OnClickListener {
    public final int type;
    public final LogbookView owner;
    public final Button button;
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
        // Store is looked up at click time; when it is null the click does nothing.
        QsoLogStore store = ((LogPresenter)logbook.presenter).controller.state.ui.logStore;
        switch (this.type){
            case 0:
                if (store != null) {
                    Context clearAllCancel = (Activity) logbook.host;
                    LogPresenter storeLog = (LogPresenter) logbook.presenter;
                    List<StatusSnapshot> snapshots = storeLog.controller.state.logbook.normalEntries();

                    // An empty log is reported instead of opening a confirmation dialog.
                    if (snapshots.isEmpty()) {
                        storeLog.controller.showMessage("Normal log is already empty.");
                        return;
                    }

                    boolean activityRunning = storeLog.controller.state.qso.active;
                    boolean activationRunning = storeLog.controller.isQsoInProgress();
                    List<HookResult> entries = storeLog.controller.state.confirmations.pending();

                    String value;

                    // An active or in-progress QSO blocks clearing before pending confirmations
                    // are checked.
                    if (activityRunning || activationRunning) {
                        value = "Finish or end the current QSO before clearing the Normal log.";

                    } else {
                        value = "";

                        if (entries != null) {
                            for (HookResult entry :
                                    entries) {
                                // Only unconfirmed requests block; null entries and entries
                                // without a request are skipped.
                                if (entry != null && entry.logRequest != null && !entry.logRequest.isConfirmed()) {
                                    value =
                                            "Resolve the pending Normal QSO log confirmation before clearing the Normal log.";
                                    break;
                                }
                            }
                        }
                    }

                    if (!value.isEmpty()) {
                        storeLog.controller.showMessage(value);
                        return;
                    }


                    // The count serves both to pick the plural form and as its format argument.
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
                return;
            default:
                if (store != null) {
                    Context clearAllCancel = (Activity) logbook.host;
                    LogPresenter storeLog = (LogPresenter) logbook.presenter;
                    // Total across both logs; the all-logs message and handler use it.
                    int logTotal = storeLog.controller.state.logbook.normalEntries().size()
                            + storeLog.controller.state.logbook.activationEntries().size();

                    if (logTotal == 0) {
                        storeLog.controller.showMessage("All logs are already empty.");
                        return;
                    }

                    String value = "";
                    boolean switchAccounts = storeLog.controller.state.qso.active;
                    boolean syncCall = storeLog.controller.isQsoInProgress();
                    boolean currentCall = storeLog.activation().isRunning();
                    List<HookResult> pending = storeLog.controller.state.confirmations.pending();

                    // A running activation blocks clearing here too, and any pending confirmation
                    // blocks, confirmed or not.
                    if (switchAccounts || syncCall || currentCall) {
                        value = "End the current QSO and activation before clearing all logs.";
                    } else if (pending != null && !pending.isEmpty()) {
                        value = "Resolve pending QSO log confirmations before clearing all logs.";
                    }

                    if (!value.isEmpty()) {
                        storeLog.controller.showMessage(value);
                    } else {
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
}
