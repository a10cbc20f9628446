package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.LinkedHashMap;

/**
 * Forgets a dialog once it is dismissed. Most owners keep one dialog in a field, which is cleared
 * only while it still holds this dialog, so a replacement that is already stored stays. The dialog
 * manager and the scoped tasks keep their dialogs in maps and run what was registered with them.
 */
public final class DismissListener3 implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object owner;
    public final Object dialog;

    public DismissListener3(int mode, Object owner, Object dialog) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dismissed) {
        Object dialog = this.dialog;
        switch (mode) {
            case 0: {
                ActivationLocationMap map = (ActivationLocationMap) owner;
                if (map.listDialog == dialog) map.listDialog = null;
                if (map.mapDialog == dialog) map.mapDialog = null;
                return;
            }
            case 1: {
                ActivationSession2 session = (ActivationSession2) owner;
                if (session.dialog == dialog) session.dialog = null;
                return;
            }
            case 2: {
                AudioSlotFinder finder = (AudioSlotFinder) owner;
                if (finder.dialog == dialog) finder.dialog = null;
                return;
            }
            case 3: {
                ClockAuthorityPanel panel = (ClockAuthorityPanel) owner;
                if (panel.dialog == dialog) panel.dialog = null;
                return;
            }
            case 4: {
                ClubLogPanel panel = (ClubLogPanel) owner;
                if (panel.dialog == dialog) panel.dialog = null;
                return;
            }
            case 6: {
                DatabaseTransfer transfer = (DatabaseTransfer) owner;
                if (transfer.activeDialog == dialog) transfer.activeDialog = null;
                return;
            }
            case 7:
                ((DialogManager) owner).runDismissCallback((AlertDialog) dialog);
                return;
            case 8:
                ((DialogManager) owner).removeState((DialogState) dialog);
                return;
            case 9: {
                // Removed before running, so close() and this listener take the pair at most once.
                ScopedTasks tasks = (ScopedTasks) owner;
                RunnablePair pair = ((LinkedHashMap<AlertDialog, RunnablePair>) tasks.store).remove(dialog);
                if (pair != null) {
                    try {
                        pair.first.run();
                    } catch (RuntimeException | LinkageError exception) {
                        tasks.logFailure("cleanup", exception);
                    }
                }
                return;
            }
            case 11: {
                LogbookView view = (LogbookView) owner;
                if (view.root == dialog) view.root = null;
                return;
            }
            case 14: {
                // The refresh task stops polling once the dialog field is empty.
                TxMeterDialog meter = (TxMeterDialog) owner;
                if (meter.dialog == dialog) meter.dialog = null;
                return;
            }
            case 15: {
                DialogHolder holder = (DialogHolder) owner;
                if (holder.dialog == dialog) holder.dialog = null;
                return;
            }
            case 17: {
                OperatorPanel panel = (OperatorPanel) owner;
                if (panel.dialog == dialog) panel.dialog = null;
                return;
            }
            case 18: {
                Panel controller = (Panel) owner;
                if (controller.dialog == dialog) controller.dialog = null;
                return;
            }
            default:
                throw new IllegalStateException("Unknown dismiss mode " + mode);
        }
    }
}
