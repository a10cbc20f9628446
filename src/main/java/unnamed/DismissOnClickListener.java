/*
 * Closes its AlertDialog when the attached view is clicked; both switch branches call dismiss, so
 * kind does not change the outcome.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

public final class DismissOnClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    public DismissOnClickListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
