/*
 * Thin adapter over the shared host: dialog calls go to host.showDialog, and buttons get the
 * host's style with argument 2.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;

public final class DialogController {
    public final AppSupport host;

    public DialogController(AppSupport host) {
        this.host = host;
    }

    public void dismissDialog(AlertDialog dialog) {
        host.showDialog(dialog);
    }

    public void styleButton(Button button) {
        host.applyButtonStyle(button, 2);
    }
}
