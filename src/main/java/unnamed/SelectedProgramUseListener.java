package unnamed;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * The "use location" button of the program choice at an activation location: the program picked
 * in the list (checked[0]) starts the activation there, as the single-program dialog does.
 */
public final class SelectedProgramUseListener implements View.OnClickListener {
    public final ActivationLocationMap activation;
    public final AlertDialog dialog;
    public final AlertDialog confirmDialog;
    public final ArrayList selectedPrograms;
    public final int[] checked;
    public final BiConsumer onApply;
    public final ActivationRecord location;

    public SelectedProgramUseListener(ActivationLocationMap activation, AlertDialog dialog, AlertDialog confirmDialog,
            ArrayList selectedPrograms, int[] checked, BiConsumer onApply, ActivationRecord location) {
        this.activation = activation;
        this.dialog = dialog;
        this.confirmDialog = confirmDialog;
        this.selectedPrograms = selectedPrograms;
        this.checked = checked;
        this.onApply = onApply;
        this.location = location;
    }

    @Override
    public void onClick(View view) {
        int index = checked[0];
        // A choice outside the list leaves both dialogs open.
        if (index < 0 || index >= selectedPrograms.size()) {
            return;
        }
        ProgramId program = (ProgramId) selectedPrograms.get(index);
        // Both dialogs are dismissed before the activation is started.
        dialog.dismiss();
        confirmDialog.dismiss();
        // Posted to the window's view so the start runs after this click returns.
        activation.activity.getWindow().getDecorView().post(new GuardedAction(activation, onApply, location, program, 1));
    }
}
