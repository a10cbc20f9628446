package unnamed;

import android.app.AlertDialog;

/** Told about a dialog once it is set up. */
public interface DialogCallback {
    void accept(AlertDialog dialog);
}
