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

    /** The decoder settings handle whose dialog this is, for the second shape; null otherwise. */
    public final DialogHandle handle;

    /** The callsign dialog's shape: its controller, the result the save fills, the step after it. */
    public final RadioOperatingController controller;
    public final DialogResult result;
    public final Runnable onCancel;

    public DismissHandler(DecodeQueue dismissHandler, AlertDialog alertDialog, AtomicBoolean atomicBoolean, Runnable runnable) {
        this.holder = dismissHandler;
        this.dialog = alertDialog;
        this.finished = atomicBoolean;
        this.onClose = runnable;
        this.handle = null;
        this.controller = null;
        this.result = null;
        this.onCancel = null;
    }

    /**
     * The callsign dialog's shape: on dismissal the controller forgets the dialog (unless a newer
     * one replaced it) and the startup goes on, whether the callsign was saved or left for later.
     */
    public DismissHandler(RadioOperatingController controller, AlertDialog alertDialog, AtomicBoolean saved, DialogResult result, SwitchTask onCancel) {
        this.holder = null;
        this.dialog = alertDialog;
        this.finished = saved;
        this.onClose = null;
        this.handle = null;
        this.controller = controller;
        this.result = result;
        this.onCancel = onCancel;
    }

    /**
     * The decoder settings dialog's shape: on dismissal the handle forgets the dialog, unless a
     * newer one has replaced it. mode is the listener number the dialog code gives it.
     */
    public DismissHandler(int mode, DialogHandle handle, AlertDialog alertDialog) {
        this.holder = null;
        this.dialog = alertDialog;
        this.finished = new AtomicBoolean(true);
        this.onClose = null;
        this.handle = handle;
        this.controller = null;
        this.result = null;
        this.onCancel = null;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.controller != null) {
            if (this.controller.fifth == this.dialog) {
                this.controller.fifth = null;
            }
            if (this.onCancel != null) {
                this.onCancel.run();
            }
            return;
        }
        if (this.handle != null) {
            if (this.handle.dialog == this.dialog) {
                this.handle.dialog = null;
            }
            return;
        }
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
            host.host.host.activity.mainHandler.post(this.onClose);
        }
    }
}
