package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

// Clears the holder's dialog state when its dialog is dismissed and, unless already finished,
// posts the close callback.
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final DecodeQueue holder;
    public final AlertDialog dialog;
    public final AtomicBoolean finished;
    public final Runnable onClose;

    public DismissHandler(DecodeQueue dismissHandler, AlertDialog alertDialog, AtomicBoolean atomicBoolean, Runnable runnable) {
        this.holder = dismissHandler;
        this.dialog = alertDialog;
        this.finished = atomicBoolean;
        this.onClose = runnable;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        DecodeQueue dismissHandler = this.holder;
        // Holder state is cleared only when this dialog is still the active one, so a newer
        // dialog's state survives an older dialog's dismissal.
        if ((AlertDialog) dismissHandler.activeDialog == this.dialog) {
            RunOnceRunnable scheduled = (RunOnceRunnable) dismissHandler.pendingDismiss;
            if (scheduled != null) {
                // Clears the scheduled dismiss's pending value before the holder drops its
                // reference.
                scheduled.pending.set(null);
            }
            dismissHandler.pendingDismiss = null;
            dismissHandler.activeDialog = null;
            dismissHandler.state = null;
        }
        // Checked whether or not this dialog was active. The close callback is posted to the UI
        // handler, never run inline, and is skipped once finished is set.
        if (!this.finished.get() && this.onClose != null) {
            RadioPanelController host = (RadioPanelController) dismissHandler.controller;
            host.host.host.root.uiHandler.post(this.onClose);
        }
    }
}
