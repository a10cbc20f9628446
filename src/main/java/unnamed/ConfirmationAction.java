package unnamed;

import android.content.DialogInterface;

/**
 * A button of a confirmation panel's dialog, by kind. Kind 2 is the confirming button: the panel's
 * action runs.
 */
public final class ConfirmationAction implements DialogInterface.OnClickListener {
    public final ConfirmationPanel panel;
    public final int kind;

    public ConfirmationAction(ConfirmationPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 2:
                panel.onConfirm.run();
                return;
            default:
                throw new IllegalStateException("ConfirmationAction kind " + kind + " has no action");
        }
    }
}
