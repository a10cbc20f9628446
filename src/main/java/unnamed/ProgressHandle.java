package unnamed;

import android.app.Dialog;

/**
 * An open progress dialog, as openProgress hands it out and closeProgress takes it back. The tag
 * is the request's, so a caller can tell its own dialog from another's.
 */
public final class ProgressHandle {
    public final Dialog dialog;
    public final String tag;
    public final int max;
    public final boolean indeterminate;
    public int progress;
    public boolean closed;

    public ProgressHandle(Dialog dialog, ProgressRequest request) {
        this.dialog = dialog;
        this.tag = request.tag;
        this.max = request.max;
        this.indeterminate = request.indeterminate;
    }

    /** Clamped to 0..max; ignored for an indeterminate dialog. */
    public synchronized void setProgress(int value) {
        if (!indeterminate) {
            progress = Math.max(0, Math.min(max, value));
        }
    }

    /** Dismisses the dialog once; later calls do nothing. Returns whether this call closed it. */
    public synchronized boolean close() {
        if (closed) {
            return false;
        }
        closed = true;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        return true;
    }
}
