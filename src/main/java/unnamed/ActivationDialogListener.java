/*
 * Wires the positive button of an activation-location dialog once that dialog is shown. On show it
 * passes the dialog to the activation's controller through dismissDialog. It then gives the
 * positive button its own SelectedProgramUseListener, built from every field held here. A listener
 * set on the button itself takes the place of the dialog's default button handling, so a press no
 * longer closes the dialog by itself.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public final class ActivationDialogListener implements DialogInterface.OnShowListener {
    public final ActivationLocationMap activation;
    public final AlertDialog dialog;
    public final AlertDialog confirmDialog;
    public final ArrayList selectedPrograms;
    public final int[] checked;
    public final BiConsumer onApply;
    public final ActivationRecord listener;

    public ActivationDialogListener(ActivationLocationMap activation, AlertDialog dialog, AlertDialog confirmDialog, ArrayList selectedPrograms, int[] checked, BiConsumer onApply, ActivationRecord listener) {
        this.activation = activation;
        this.dialog = dialog;
        this.confirmDialog = confirmDialog;
        this.selectedPrograms = selectedPrograms;
        this.checked = checked;
        this.onApply = onApply;
        this.listener = listener;
    }

    @Override public final void onShow(DialogInterface dialogInterface) {
        ActivationLocationMap activation = this.activation;
        DialogController opener = activation.listener;
        AlertDialog dialog = this.dialog;
        opener.dismissDialog(dialog);
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Without a positive button there is nothing to wire, and the method ends quietly.
        if (button == null) return;
        button.setTag("activation-location-use");
        button.setOnClickListener(new SelectedProgramUseListener(activation, dialog, confirmDialog, selectedPrograms, checked, onApply, listener));
    }
}
