/*
 * Handles the dismissal of two different dialogs in one listener, with kind fixed by the
 * constructor used: 1 for the DecoderCore dialog and 0 for the catalog view. The generic Object
 * fields hold that kind's arguments and are cast back in onDismiss, so each kind's casts must
 * match the constructor that set them. Kind 1 clears the tracked dialog and posts its follow-up
 * runnables through the activity bridge. Kind 0 resets the selector and text field and posts
 * TaskRunnable4 kind 22 on the catalog view.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.MainPanelController;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public final int kind;
    public final Object owner;
    public final KeyEvent.Callback target;
    public final Object flag;
    public final Object onDismissTask;
    public final Object cleanupTask;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        final CatalogTask2 selector;
        final TextView state;
        final LinearLayout catalogView;
        final CatalogController copyResult;
        final LinearLayout parameterView;
        switch (kind) {
            case 1:
            final DecoderCore coordinator = (DecoderCore) owner;
            final AlertDialog currentDialog = (AlertDialog) target;
            final AtomicBoolean dismissed = (AtomicBoolean) flag;
            final Runnable close = (Runnable) onDismissTask;
            final Runnable cleanup = (Runnable) cleanupTask;
            final MainPanelController base = (MainPanelController) coordinator.d;
            final MainActivityBridge bridgeClosed = base.host;
            // coordinator.e is cleared only when it still holds this dialog, so a different dialog
            // stored there in the meantime is left in place.
            if ((AlertDialog) coordinator.e == currentDialog) {
                    coordinator.e = null;
            }
            // close runs only when the dismissed flag is set, while cleanup runs whenever it is
            // non-null. Both are posted through the activity bridge.
            if (dismissed.get() && close != null) {
                    bridgeClosed.post(close);
            }
            if (cleanup != null) {
                    bridgeClosed.post(cleanup);
            }
            return;
            // Any kind other than 1 takes this branch. The constructor stores parameterView in
            // onDismissTask and copyResult in cleanupTask, and they are read back from those same
            // fields here.
            default:
            selector = (CatalogTask2) owner;
            state = (TextView) target;
            catalogView = (LinearLayout) flag;
            copyResult = (CatalogController) cleanupTask;
            parameterView = (LinearLayout) onDismissTask;

            selector.a(null);
            state.setText("");
            state.clearFocus();

            // The follow-up is posted on catalogView instead of being run here, so it runs after
            // this dismiss callback has returned.
            catalogView.post(new TaskRunnable4(copyResult, parameterView, catalogView, 22));
        }
    }

    public DismissListener(CatalogTask2 selector, TextView state, LinearLayout catalogView, CatalogController copyResult, LinearLayout parameterView) {
        this.kind = 0;
        this.owner = selector;
        this.target = state;
        this.flag = catalogView;
        this.cleanupTask = copyResult;
        this.onDismissTask = parameterView;
    }

    public DismissListener(DecoderCore coordinator, AlertDialog currentDialog, AtomicBoolean dismissed, Runnable close, Runnable cleanup) {
        this.kind = 1;
        this.owner = coordinator;
        this.target = currentDialog;
        this.flag = dismissed;
        this.onDismissTask = close;
        this.cleanupTask = cleanup;
    }
}
