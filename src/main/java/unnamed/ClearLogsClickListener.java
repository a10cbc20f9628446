/*
 * Dialog click handler that starts clearing all logs. On a click it wraps a ClearLogsTask in a
 * TaskRunner2 and posts it through the main activity's dispatcher under the "clear-all-logs" key.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

public final class ClearLogsClickListener implements DialogInterface.OnClickListener {
    public final QsoLogStore logStore;
    public final int which;
    public final Button button;
    public final Runnable onComplete;

    public ClearLogsClickListener(int which, QsoLogStore logStore, Button okButton, Runnable onComplete) {
        this.logStore = logStore;
        this.which = which;
        button = okButton;
        this.onComplete = onComplete;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QsoLogStore adapter = logStore;
        // The store's cache must be a StateBridge, or this cast throws.
        StateBridge workflow = (StateBridge) adapter.cache;
        // The task gets the which value given to the constructor; the one the dialog passes to
        // onClick is not read.
        ClearLogsTask task = new ClearLogsTask(this.which, adapter, button, onComplete);

        MainActivityBridge host = workflow.host.bridge;

        TaskRunner2 taskRunner = new TaskRunner2(0, task);
        ActivityBinding binding = (ActivityBinding) host.activity.controllers.mainBinding;
        binding.bridge.activity.dispatcher.post(
                new DispatchRunnable5(binding, taskRunner, "clear-all-logs", 1),
                "clear-all-logs"
        );
    }
}
