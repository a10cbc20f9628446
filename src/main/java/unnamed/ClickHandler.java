/*
 * Routes a click in the logbook view to one of three actions, chosen by the mode fixed at
 * construction. Mode 0 submits a LoTW status check for a QSO as a background task, and passes a
 * message to the callback when the task store refuses it. Mode 1 disables the button and loads the
 * QSO's history, re-enabling the button and showing a toast if loading throws. Any other mode
 * finds the currently selected record and opens its editor, or runs a fallback task when no record
 * matches. The four generic fields are cast differently in each mode, so the constructor used must
 * supply the types that mode expects.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.R;

import java.util.List;

public final class ClickHandler implements View.OnClickListener
{

    public final Object view;
    public final LogbookView owner;
    public final Object extra;
    public final Object payload;
    public final int mode;

    /**
     * Always builds a mode 1 handler, whose branch casts view to Button, payload to QsoRecord2 and
     * extra to boolean[].
     */
    public ClickHandler(LogbookView owner, Button view, QsoRecord2 record, boolean[] redrawCounter)
    {
        mode = 1;
        this.owner = owner;
        this.view = view;
        this.payload = record;
        this.extra = redrawCounter;
    }

    /**
     * Serves mode 0 (payload QsoRecord2, view TextView, extra DispatchRunnable) and every other
     * mode (payload Runnable, view SwitchTask, extra TaskRunnable4); a mismatch fails with
     * ClassCastException only when clicked.
     */
    public ClickHandler(LogbookView owner, Object payload, Object view, Runnable extra, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public void onClick(View view)
    {
        switch (this.mode) {
            case 0:
                LogbookView owner0 = owner;
                final QsoRecord2 record0 = (QsoRecord2)payload;
                TextView source = (TextView)this.view;
                DispatchRunnable target = (DispatchRunnable)extra;
                ActivityBinding host = (ActivityBinding)owner0.presenter;
                ActionConsumer callback = new ActionConsumer(6, source, target);
                MainActivityBridge activity = host.bridge;
                // With no LoTW service or no record, nothing is submitted and the callback is
                // never called.
                if(activity.getLotwService() != null) {
                    OperatorPanel bridge = activity.getLotwService();
                    if (record0 != null) {
                        LogbookRepository txRunnable = (LogbookRepository)bridge.session;
                        TaskRunnable4 runnable = new TaskRunnable4(bridge, record0, callback, 20);
                        // A false return from submit is reported through the callback as the app
                        // stopping, instead of as a status result.
                        if (!((ScopedTasks) txRunnable.store).submit(runnable, "lotw-report-qso")) {
                            String message = "BelleTo is stopping; LoTW status was not checked.";
                            callback.accept(message);
                        }
                    }
                }
                break;
            case 1:
                LogbookView owner = (LogbookView)this.owner;
                Button button = (Button)this.view;
                final QsoRecord2 record = (QsoRecord2)this.payload;
                final boolean[] redrawCounter = (boolean[])this.extra;
                // Disabled before loading so repeated taps cannot start a second load; this branch
                // re-enables it only when loadHistory throws.
                button.setEnabled(false);
                try {
                    ((ActivityBinding)owner.presenter).loadHistory(record, new ResultHandler(owner, redrawCounter, button, 3));
                }
                catch (final RuntimeException | LinkageError error) {
                    button.setEnabled(true);
                    Toast.makeText((Activity)owner.host, R.string.logbook_history_unavailable, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                LogbookView owner2 = (LogbookView)this.owner;
                final Runnable waitTask = (Runnable)this.payload;
                SwitchTask afterWaitTask = (SwitchTask)this.view;
                TaskRunnable4 afterDeleteTask = (TaskRunnable4)this.extra;
                final List<QsoRecord2> records2 = ((ActivityBinding)owner2.presenter).getRecords();
                AdifMode secondary = (AdifMode)((AppSupport)owner2.helper).secondary;
                String selectedId;
                // The selected id is read while holding the AdifMode monitor, so a writer
                // synchronized on the same object is not seen mid-update.
                synchronized (secondary) {
                    selectedId = secondary.mode;
                }

                QsoRecord2 record2 = null;
                // Linear search that keeps the first record whose id equals the selected id.
                for (final QsoRecord2 candidate : records2) {
                    if (candidate.recordId.equals(selectedId)) {
                        record2 = candidate;
                        break;
                    }
                }
                if (record2 != null) {
                    owner2.showQsoEditor(record2, new ResultHandler(waitTask, afterWaitTask, afterDeleteTask), new NoOpRunnable());
                }
                else {
                    // No match, for example when the selection was removed, skips the editor and
                    // runs the fallback task directly.
                    afterWaitTask.run();
                }
                break;
        }
    }
}
