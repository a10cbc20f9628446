/*
 * Handles a dialog button according to its mode. Modes 0 and 1 run the same diagnostics export
 * with a final flag of false or true. Any other mode clears the normal log off the click thread.
 * It lists the pending entries, bundles them with the button, callback and list size into a
 * ClearNormalLogTask, and posts that inside a TaskRunner2 to the activity dispatcher under
 * "clear-normal-log".
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object key;
    public final Object first;
    public final Object second;

    public DialogClickHandler(Object owner, Object key, Object first, Object second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.key = key;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int option) {
        switch (mode) {
            case 0 -> ((DatabaseTransfer) owner).exportDiagnostics((String) key, (DiagnosticsSupplier) first,
                    (DiagnosticsSupplier) second, false);
            case 1 -> ((DatabaseTransfer) owner).exportDiagnostics((String) key, (DiagnosticsSupplier) first,
                    (DiagnosticsSupplier) second, true);
            default -> {
                QsoLogStore store = (QsoLogStore) owner;
                ArrayList target = (ArrayList) key;
                Button button = (Button) first;
                Runnable obj = (Runnable) second;
                // The list's size is taken at click time and passed as a plain count.
                int size = target.size();
                ActivityBinding binding = ((StateBridge) store.cache).host;
                ArrayList entries = binding.bridge.activity.services.listPendingEntries();
                ClearNormalLogTask task = new ClearNormalLogTask(store, entries, button, obj, size);
                MainActivityBridge bridge = binding.bridge;
                TaskRunner2 runner = new TaskRunner2(0, task);
                ActivityBinding holder = (ActivityBinding) bridge.activity.controllers.mainBinding;
                // Unlike the transmit-outcome path, the boolean result of post is not checked
                // here.
                holder.bridge.activity.dispatcher.post(
                        new DispatchRunnable5(holder, runner, "clear-normal-log", 1), "clear-normal-log");
            }
        }
    }
}
