package unnamed;

import android.app.AlertDialog;

/**
 * Hands the mode picker dialog to the activity as its active dialog (kind 1). It is told both when
 * the dialog shows and right after show() returns; registering the same dialog twice changes
 * nothing, while a different earlier dialog is dismissed.
 */
public final class ModeListener implements DialogCallback {
    public final MainActivityBridge host;
    public final int kind;

    public ModeListener(MainActivityBridge host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void accept(AlertDialog dialog) {
        host.registerDialog(dialog);
    }
}
