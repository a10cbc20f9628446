package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Show listener for the sweep-unavailable notice (kind 10). kind fixes the types of owner and
 * payload; a mismatch throws ClassCastException when the dialog is shown.
 */
public final class DialogShowHandler implements DialogInterface.OnShowListener {
    public final int kind;
    public final Object owner;
    public final AlertDialog dialog;
    public final Object payload;

    public DialogShowHandler(Object owner, AlertDialog dialog, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.payload = payload;
    }

    public DialogShowHandler(Object owner, AlertDialog dialog, int kind) {
        this(owner, dialog, null, kind);
    }

    @Override
    public final void onShow(DialogInterface shown) {
        switch (kind) {
            case 10:
                ((Panel) owner).dependencies.registerDialog(dialog);
                return;
            default:
                throw new IllegalArgumentException("Unknown dialog show kind " + kind);
        }
    }
}
