package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Show listener for the ADIF import preview (kind 0) and the sweep-unavailable notice (kind 10).
 * kind fixes the types of owner and payload; a mismatch throws ClassCastException when the dialog
 * is shown.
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
            case 0: {
                AppLogger panel = (AppLogger) owner;
                ReadinessReport preview = (ReadinessReport) payload;
                ActivityBinding binding = (ActivityBinding) panel.state;
                binding.styleDialog(dialog);
                // The positive button was created without a listener so that a click does not
                // dismiss the preview at once: the import marks the dialog busy while it runs.
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setOnClickListener(new ActionClickListener(binding.host, dialog, preview, 1));
                }
                return;
            }
            case 10:
                ((SwrSweepDialog) owner).dependencies.registerDialog(dialog);
                return;
            default:
                throw new IllegalArgumentException("Unknown dialog show kind " + kind);
        }
    }
}
