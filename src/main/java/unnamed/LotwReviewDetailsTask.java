/*
 * Applies a review-status result only if the owner's generation still equals requestId. On failure
 * it only sets the history status. On success it also passes the message to the repository's
 * reject, sets the status, moves the panel to a new generation and submits a ReviewSnapshotTask
 * for it. If that submission is refused, the history title reports that reviews are unavailable.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.concurrent.atomic.AtomicLong;

/** Publishes review-status details only if the request is still the current one. */
public final class LotwReviewDetailsTask implements Runnable {
    public final QsoSyncManager owner;
    public final long requestId;
    public final boolean success;
    public final String message;

    public LotwReviewDetailsTask(QsoSyncManager owner, long requestId, boolean success, String message) {
        this.owner = owner;
        this.requestId = requestId;
        this.success = success;
        this.message = message;
    }

    @Override
    public final void run() {
        QsoSyncManager controller = this.owner;
        // A mismatch means a later request changed the generation, so this older result is dropped
        // without touching the UI.
        if (((AtomicLong)controller.generation).get() != this.requestId) {
            return;
        }
        RadioStartupHelper manager = (RadioStartupHelper)controller.context;
        OperatorPanel panel = (OperatorPanel)manager.context;
        boolean success = this.success;
        String message = this.message;

        if (!success) {
            ((LotwBackupDialogController)panel.gpsState).setHistoryStatus(message);
            return;
        }

        ((LogbookRepository)manager.state).reject(message);
        LotwBackupDialogController dialog = (LotwBackupDialogController)panel.gpsState;
        dialog.setHistoryStatus(message);
        // The snapshot task receives a number one higher than the last one, for example 7 becomes
        // 8.
        long generation = ((AtomicLong)panel.callback).incrementAndGet();
        LogbookRepository repository = (LogbookRepository)panel.session;
        ReviewSnapshotTask task = new ReviewSnapshotTask(panel, generation, 0);

        // submit returning false means the task was not accepted, so the unavailable notice is
        // shown instead.
        if (!((ScopedTasks)repository.store).submit(task, "lotw-history-review-details")) {
            TextView title = dialog.historyTitle;
            // Without a title view, the refusal leaves no visible trace.
            if (title != null) {
                title.setText(R.string.lotw_history_reviews_unavailable);
                dialog.historyTitle.setVisibility(View.VISIBLE);
            }
        }
    }
}
