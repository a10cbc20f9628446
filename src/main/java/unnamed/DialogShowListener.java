/*
 * Sets up an AlertDialog once it is shown, in one of four ways picked by kind. Kind 0 makes a map
 * dialog full screen and starts a location task. Kind 1 locks a spot tracker, styles the buttons
 * and binds the positive one. Kind 2 restyles and resizes a dialog that a DialogManager still
 * tracks. Any other kind wires the positive button and the keyboard for a text-entry dialog. The
 * work belongs in onShow because AlertDialog buttons are only available after the dialog is shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Picks the branch in onShow and with it the runtime types that owner, view and handler must
     * have; a mismatch throws ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final AlertDialog dialog;
    public final Object view;
    public final Object handler;

    public DialogShowListener(Object owner, AlertDialog dialog, Object view, Object handler, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.view = view;
        this.handler = handler;
    }

    @Override
    public final void onShow(DialogInterface iface) {
        int kind = this.kind;
        final AlertDialog dialog = this.dialog;
        Object handler = this.handler;
        Object view = this.view;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                ActivationLocationMap map = (ActivationLocationMap)owner;
                MapView mapView = (MapView)view;
                ActivationLocationsTask task = (ActivationLocationsTask)handler;
                map.listener.dismissDialog(dialog);
                Window window = dialog.getWindow();
                if (window != null) {
                    // Fills the screen in both directions; this step is skipped when the dialog
                    // has no window.
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // Run once the map has a size, otherwise wait for its first layout
                if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                    task.run();
                } else {
                    mapView.addOnLayoutChangeListener(new RunOnLayout(task));
                }
                break;
            case 1:
                ActivationDialogController2 controller = (ActivationDialogController2)owner;
                AppSupport appSupport = (AppSupport)view;
                ButtonBinder binder = (ButtonBinder)handler;
                AppSupport store = controller.spotTracker;
                // The lock is taken before showDialog and is not released here.
                store.acquireLock();
                store.showDialog(dialog);
                appSupport.styleDialogButtons(dialog, 680);
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                binder.accept(okButton);
                break;
            case 2:
                DialogManager manager = (DialogManager)owner;
                DialogTheme theme = (DialogTheme)view;
                DialogState sizeSpec = (DialogState)handler;
                // All three checks must pass: the host is not gone, the dialog is still showing,
                // and the manager still has it in stateByDialog; otherwise nothing is styled or
                // resized.
                if (!manager.isHostGone() && dialog.isShowing() && manager.stateByDialog.containsKey(dialog)) {
                    manager.styleDialog(dialog);
                    // Theme styling is optional and runs after the manager's own styling.
                    if (theme != null) {
                        theme.styleDialog(dialog);
                    }

                    DialogManager.fixButtonOrder(dialog);
                    // Sizing happens after the button order has been set.
                    manager.updateDialogSize(sizeSpec);
                }
                break;
            default:
                RadioOperatingController controller2 = (RadioOperatingController) owner;
                EditText editText = (EditText) view;
                AtomicBoolean atomicBoolean = (AtomicBoolean) handler;
                RadioPanelController radioPanelController = (RadioPanelController) controller2.fourth;
                MainActivityBridge bridge = radioPanelController.host.host;
                bridge.setActiveDialog(dialog);
                Button okButton1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Setting a click listener on the button itself replaces AlertDialog's default
                // handler, so a positive click no longer dismisses the dialog on its own;
                // ActionClickListener4 in mode 3 handles the click.
                okButton1.setOnClickListener(new ActionClickListener4(controller2, editText, okButton1, dialog, atomicBoolean, 3));
                editText.requestFocus();
                if (dialog.getWindow() != null) {
                    // The always-visible soft input state opens the keyboard for the
                    // focused field. It is skipped when the dialog has no window.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                break;
        }
    }
}
