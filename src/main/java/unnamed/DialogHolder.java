package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class DialogHolder implements AutoCloseable {
    public AlertDialog dialog;
    public boolean closed;
    public final Activity activity;
    // The slots a screen keeps the parts of its pending confirmation in: the dialog or the pending
    // result (primary), the dialog of a progress wait (secondary), and what goes with them (extra).
    public Object primary;
    public Object secondary;
    public Object extra;
    public DialogHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses the shown dialog and forgets it; unlike close, the holder stays open for the
     * next one.
     */
    public void dismiss() {
        Dialog d = dialog; dialog = null;
        if (d != null) d.dismiss();
    }

    /**
     * Dismisses any shown dialog and forgets it.
     */
    @Override
    public void close() {
        closed = true;
        // The field is cleared before dismissing, so a repeated close finds nothing further to
        // dismiss.
        Dialog d = dialog; dialog = null;
        if (d != null) d.dismiss();
    }
}
