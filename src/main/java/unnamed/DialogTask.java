/*
 * Runnable that opens one of three diagnostic dialogs, chosen by kind. It is a no-op when that
 * dialog is already showing. Kind 0 lists recently heard stations, kind 1 lists QSO state
 * snapshots, and any other kind shows the receive window history as selectable text. Each new
 * dialog is stored back into the DiagnosticMenu, and the showing check reads that field on the
 * next run.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DialogTask implements Runnable {
    public final int kind;
    public final DiagnosticMenu dialogHolder;

    public DialogTask(DiagnosticMenu dialogHolder, int kind) {
        this.kind = kind;
        this.dialogHolder = dialogHolder;
    }


    @Override
    public final void run() {

        switch (kind) {

            case 0: {
                // Returning here keeps a repeated tap from stacking a second copy of the station
                // table.
                if (DiagnosticMenu.isDialogShowing((AlertDialog) dialogHolder.previousDialog)) return;
                MainActivity activity = ((ReceiveHostAdapter) dialogHolder.host).activity;
                QsoQueueManager queue = activity.qsoQueue;
                // The two-hour cutoff and the stations' activity times are app clock milliseconds.
                long nowMillis = ((ActivityBinding) activity.controllers.ui).nowMillis();
                List<SpotSnapshot2> snapshots;
                // Copying, sorting and filtering happen under the queue's lock so the entries
                // cannot change while the list is built.
                synchronized (queue) {
                    long recentCutoffMillis = QsoQueueManager.twoHourCutoff(nowMillis);
                    ArrayList<RadioQso> recent = new ArrayList<>(queue.entriesByKey.values());
                    recent.sort(new EntryComparator(16));
                    ArrayList<SpotSnapshot2> recentSnapshots = new ArrayList<>(recent.size());
                    for (RadioQso entry : recent) {
                        // Only entries whose latest activity is strictly after the two-hour cutoff
                        // are kept. An entry exactly at the cutoff is left out.
                        if (StationUtils.latestActivityMillis(entry) > recentCutoffMillis) {
                            SpotSnapshot2 snapshot = (entry == null) ? null : new SpotSnapshot2(entry);
                            if (snapshot != null) recentSnapshots.add(snapshot);
                        }
                    }
                    // The list shown is an unmodifiable copy, so the dialog never changes the
                    // queue or later snapshots.
                    snapshots = Collections.unmodifiableList(recentSnapshots);
                }
                HeardListFormatter view = new HeardListFormatter(dialogHolder, 0);
                HeardListFormatter onDismiss = new HeardListFormatter(dialogHolder, 1);
                // The returned dialog is stored so the showing check at the top of this case finds
                // it on the next run.
                dialogHolder.previousDialog = dialogHolder.showPagedDialog(R.string.station_state_table, snapshots, view, true, onDismiss);
                break;
            }

            case 1: {
                // The snapshot is taken before the showing check, even on runs where no dialog is
                // opened.
                List<SpotSnapshot2> snapshots =
                        ((ReceiveHostAdapter) dialogHolder.host).activity.qsoQueue.snapshotQsos();
                if (!DiagnosticMenu.isDialogShowing((AlertDialog) dialogHolder.firstCloseable)) {
                    HeardListFormatter snapshotAdapter = new HeardListFormatter(dialogHolder, 2);
                    NetworkGateway snapshotFormatter = new NetworkGateway(9);
                    dialogHolder.firstCloseable = dialogHolder.showPagedDialog(R.string.qso_state_table, snapshots, snapshotFormatter, false, snapshotAdapter);
                }
                break;
            }

            default: {
                AppSupport app = (AppSupport) dialogHolder.toolkit;
                ReceiveHostAdapter host = (ReceiveHostAdapter) dialogHolder.host;
                MainActivity activity = host.activity;
                // The history dialog is also skipped when the host activity is gone, so no dialog
                // is built for a closed screen.
                if (DiagnosticMenu.isDialogShowing((AlertDialog) dialogHolder.secondCloseable) || host.isActivityGone()) return;
                String window = activity.decoder.reporter.describeWindowHistory();
                TextView label = ((MainPanelController) activity.components.panel).createLabel(window);
                label.setTextIsSelectable(true);
                // With view state saving off, the label's text is not restored from a saved state;
                // it comes only from the current history.
                label.setSaveEnabled(false);
                LinearLayout body = app.buildLayout();
                body.addView(label);
                AlertDialog dlg = new AlertDialog.Builder(dialogHolder.activity)
                        .setTitle(R.string.receive_window_history)
                        .setView(app.wrapInScroll(210, body))
                        .setPositiveButton(R.string.action_close, null)
                        .create();
                // The dialog is stored before show() so a second run in the same moment already
                // sees it.
                dialogHolder.secondCloseable = dlg;
                dlg.setOnDismissListener(new DialogDismissListener(dialogHolder, label, dlg));
                dlg.setOnShowListener(new DialogShowListener8(dialogHolder, dlg, 0));
                dlg.show();
                break;
            }
        }
    }
}
