package unnamed;

import android.content.DialogInterface;

/**
 * Forwards each dialog dismissal to the CallbackTask given at construction, whichever dialog sent
 * it.
 */
public final class DismissActionListener implements DialogInterface.OnDismissListener {
    public final CallbackTask action;

    public DismissActionListener(CallbackTask action) {
        this.action = action;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        action.run();
    }
}
