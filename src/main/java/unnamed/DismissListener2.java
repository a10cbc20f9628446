package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final DialogHost requester;
    public final AlertDialog dialog;

    public DismissListener2(DialogHost requester, AlertDialog dialog, int i) {
        this.kind = i;
        this.requester = requester;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int i = this.kind;
        AlertDialog alertDialog = this.dialog;
        DialogHost dialogHost = this.requester;
        switch (i) {
            case 0:
                if (dialogHost.openDialog == alertDialog) {
                    dialogHost.openDialog = null;
                }
                return;
            default:
                if (dialogHost.openDialog == alertDialog) {
                    dialogHost.openDialog = null;
                }
                return;
        }
    }
}
