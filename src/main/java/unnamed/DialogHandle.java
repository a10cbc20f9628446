/*
 * Groups an activity, a service hub and an AppSupport built from the activity and theme, and keeps
 * at most one AlertDialog reference.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

// Holds the currently shown dialog; closing marks the handle closed and dismisses it.
public final class DialogHandle implements AutoCloseable {
    public final Activity activity;
    public final RuntimeServiceHub callback;
    public DecoderOptions presenter;
    public final AppSupport launcher;
    public AlertDialog dialog;
    public PortSettings listener;
    public boolean closed;

    public DialogHandle(Activity activity, ThemeColors theme, RuntimeServiceHub callback) {
        this.activity = activity;
        this.callback = callback;
        this.launcher = new AppSupport(activity, theme);
    }

    @Override public final void close() {
        this.closed = true;
        Dialog child = this.dialog;
        // The field is cleared before dismiss, so a second close finds null and dismisses nothing;
        // closed stays true.
        this.dialog = null;
        if (child != null) child.dismiss();
    }
}
