/*
 * Hands the shown dialog to the runtime service hub reached through owner.secondary, cast to
 * MainActivityBridge. Both branches run the same statement, so kind has no effect on the outcome.
 * If secondary holds any other type, the cast throws ClassCastException when the dialog shows.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Passes the shown dialog to the owner's runtime service hub.
 */
public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final int kind;
    public final AppSupport owner;
    public final AlertDialog dialog;

    public DialogShowListener4(AppSupport owner, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface i) {
        switch (kind) {
            case 0: ((RuntimeServiceHub) ((MainActivityBridge) owner.secondary).activity.session.serviceHub).showDialog(dialog); return;
            // Any kind other than 0 takes this branch, with the same effect as case 0.
            default: ((RuntimeServiceHub) ((MainActivityBridge) owner.secondary).activity.session.serviceHub).showDialog(dialog); return;
        }
    }
}
