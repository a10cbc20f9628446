/*
 * Runs one of four QrzPanel actions picked by the kind code given at construction. Kinds 0 and 2
 * call disableQrz on the panel's controller with false and true. Kind 1 refreshes the status, and
 * any other kind clears the hint field before refreshing.
 */
package unnamed;

import android.widget.EditText;
import android.widget.TextView;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final QrzPanel panel;

    public ActionRunnable(QrzPanel qrzPanel, int i) {
        this.kind = i;
        this.panel = qrzPanel;
    }

    @Override
    public final void run() {
        int i = this.kind;
        QrzPanel qrzPanel = this.panel;
        switch (i) {
            case 0:
                ((QsoSyncManager) qrzPanel.controller).disableQrz(false);
                return;
            case 1:
                qrzPanel.refreshStatus();
                return;
            case 2:
                ((QsoSyncManager) qrzPanel.controller).disableQrz(true);
                return;
            default:
                // The hint field may be null; then only the refresh runs.
                TextView editText = (EditText) qrzPanel.hintField;
                if (editText != null) {
                    editText.setText("");
                }
                qrzPanel.refreshStatus();
                return;
        }
    }
}
