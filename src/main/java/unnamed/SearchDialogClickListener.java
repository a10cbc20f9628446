package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The two catalog buttons of the activation form. The nearby form (program first) looks up the
 * cached locations around the GNSS position and offers the nearest in a list; the search form
 * (reference field first) looks up the locations matching the typed text and shows them on the
 * map. Either way the picked location is applied to the form as DecodeQueue.applySelection does.
 */
public final class SearchDialogClickListener implements View.OnClickListener {
    public final ActivationDialogController2 owner;
    public final ProgramId program;
    public final TextView status;
    public final ActivationRecord[] selected;
    public final ArrayList discovered;
    public final EditText reference;
    public final Button choose;
    public final boolean nearby;

    public SearchDialogClickListener(ActivationDialogController2 owner, ProgramId program, TextView status,
            ActivationRecord[] selected, ArrayList discovered, EditText reference, Button choose) {
        this.owner = owner;
        this.program = program;
        this.status = status;
        this.selected = selected;
        this.discovered = discovered;
        this.reference = reference;
        this.choose = choose;
        this.nearby = true;
    }

    public SearchDialogClickListener(ActivationDialogController2 owner, EditText reference, ProgramId program,
            TextView status, ActivationRecord[] selected, ArrayList discovered, Button choose) {
        this.owner = owner;
        this.program = program;
        this.status = status;
        this.selected = selected;
        this.discovered = discovered;
        this.reference = reference;
        this.choose = choose;
        this.nearby = false;
    }

    @Override
    public final void onClick(View view) {
        // The nearby lookup needs a GNSS fix and no text; the search takes the field's text.
        String query = nearby ? "" : reference.getText().toString().trim();
        owner.spotPanel.startLookup(program, nearby, query, status,
                location -> owner.reporter.applySelection((ActivationRecord) location, program, selected,
                        discovered, reference, status, choose));
    }
}
