/*
 * Click handler for one button of a confirmation dialog: it turns its action flag into a
 * ScreenActionTask command for the owning panel (action 0 gives command 1, action 1 gives command
 * 0, and any other action gives command 2). It marks the shared flag as confirmed, dismisses the
 * dialog and then queues the command on panel.host.host. holder.panel must be a
 * RadioPanelController, or the cast throws.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfirmClickListener implements View.OnClickListener {
    public final int action;

    public final DecodeQueue parent;

    public final AlertDialog dialog;

    public final AtomicBoolean confirmed;

    public ConfirmClickListener(DecodeQueue parent, AlertDialog dialog, AtomicBoolean triggered, int flag) {
        this.action = flag;
        this.parent = parent;
        this.dialog = dialog;
        this.confirmed = triggered;
    }

    @Override
    public final void onClick(View view) {
        int mode = action;
        AtomicBoolean guard = confirmed;
        AlertDialog modal = dialog;
        DecodeQueue holder = parent;
        // Every branch keeps the same order: the flag is set before dismiss(), so code that reacts
        // to the dismissal and reads this AtomicBoolean already sees true.
        switch (mode) {
        case 0: {
            RadioPanelController panel = (RadioPanelController) holder.panel;
            ScreenActionTask command = new ScreenActionTask(panel, 1);
            guard.set(true);
            modal.dismiss();
            // The command is handed to post() rather than run inline, after the dialog has been
            // dismissed.
            panel.host.host.post(command);
            break;
        }
        case 1: {
            RadioPanelController panel = (RadioPanelController) holder.panel;
            ScreenActionTask command = new ScreenActionTask(panel, 0);
            guard.set(true);
            modal.dismiss();
            panel.host.host.post(command);
            break;
        }
        default: {
            RadioPanelController panel = (RadioPanelController) holder.panel;
            ScreenActionTask command = new ScreenActionTask(panel, 2);
            guard.set(true);
            modal.dismiss();
            panel.host.host.post(command);
        }
        }
    }
}
