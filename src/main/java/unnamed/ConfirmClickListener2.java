package unnamed;

import android.content.DialogInterface;
import android.widget.TextView;

import app.belleto.app.R;

/**
 * Dialog button listener for {@link LotwBackupDialogController}: mode 0 marks the dialog as shown and
 * runs the close action, any other mode shows the removing text and runs the stop action.
 */
public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {

    public final int mode;
    public final LotwBackupDialogController owner;

    public ConfirmClickListener2(LotwBackupDialogController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The clicked button index is ignored; only the mode picks the action.
        int mode = this.mode;
        LotwBackupDialogController owner = this.owner;
        switch (mode) {
            case 0: {
                // Set before the close action runs, so that action already sees the flag.
                owner.showing = true;
                Runnable closeAction = owner.closeButton;
                closeAction.run();
                return;
            }
            default: {
                TextView titleText = owner.backupTitle;
                // The title view may be null. The stop action runs either way.
                if (titleText != null) {
                    titleText.setText(R.string.lotw_backup_removing);
                }
                owner.stopButton.run();
                return;
            }
        }
    }
}
