/*
 * A single OnShowListener class serves many dialog owners, and kind picks how the owner is cast
 * and what happens to the dialog when it appears. Most branches register the dialog with a service
 * hub, session or host. Some branches also style its buttons, and the default branch additionally
 * stretches the window. The owner's runtime type must match its kind; otherwise the cast throws
 * ClassCastException at show time, not at construction.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

/** Method binding for AlertDialog.OnShowListener callbacks. */
public final class DialogSetupListener implements DialogInterface.OnShowListener {
    /**
     * The owner's real type is fixed by kind, for example ClockHost for kinds 0 and 9 and
     * QrzLogbookPanel for the default.
     */
    public final Object owner;
    public final AlertDialog dialog;
    /**
     * Values 0 to 10 select a case; any other value falls through to the default branch.
     */
    public final int kind;

    public DialogSetupListener(Object owner, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface i) {
        switch (kind) {
            // Reaches the hub through the owner's bridge, then its activity, then the session.
            case 0: ((RuntimeServiceHub) ((ClockHost) owner).bridge.activity.session.serviceHub).showDialog(dialog); return;
            case 1: ((RuntimeServiceHub) ((AudioSlotFinder) owner).host.activity.session.serviceHub).showDialog(dialog); return;
            // Cases 6, 7 and 9 make the same call with 560, 600 and 600.
            case 2: ((AppSupport) owner).styleDialogButtons(dialog, 680); return;
            case 3:
                DatabaseTransfer operator = (DatabaseTransfer) owner;
                // getClass() makes a null owner throw NullPointerException before any button is
                // touched.
                operator.getClass();
                // -1 and -3 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEUTRAL, which
                // getButton can return once the dialog is showing.
                dialog.getButton(-1).setContentDescription(operator.activity.getString(R.string.diagnostics_save_accessibility));
                dialog.getButton(-3).setContentDescription(operator.activity.getString(R.string.diagnostics_share_accessibility));
                return;
            case 4: ((MainPanelController) owner).host.setActiveDialog(dialog); return;
            case 5: ((DialogCallback) owner).accept(dialog); return;
            case 6:
                LogbookView view = (LogbookView) owner;
                // The credentials form's host is the main activity; its dialogs register as case 0's do.
                ((RuntimeServiceHub) ((MainActivity) view.host).session.serviceHub).showDialog(dialog);
                AppSupport surface = (AppSupport) view.controller;
                surface.styleDialogButtons(dialog, 560);
                // After the whole-dialog styling, the positive button is styled again on its own.
                surface.styleButton(dialog.getButton(-1));
                return;
            case 7: ((AppSupport) ((QrzPanel) owner).styler).styleDialogButtons(dialog, 600); return;
            case 8: ((RuntimeServiceHub) ((ReceiveHostAdapter) ((DecodeQueue) owner).hostAdapter).activity.session.serviceHub).showDialog(dialog); return;
            case 9:
                // The activation summary's spotting section: its dialogs register as case 0's do,
                // and the section's styling session styles their buttons.
                ClockHost host = (ClockHost) owner;
                ((RuntimeServiceHub) host.bridge.activity.session.serviceHub).showDialog(dialog);
                host.sessionAlt.styleDialogButtons(dialog, 600);
                return;
            case 10: ((Panel) owner).dependencies.registerDialog(dialog); return;
            // Default branch: registers the dialog with the panel controller's session.
            default:
                ((SessionHolder) ((QrzLogbookPanel) owner).controller).session.register(dialog);
                Window window = dialog.getWindow();
                // getWindow can return null, and the layout change is then skipped.
                if (window != null) { window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }
        }
    }
}
