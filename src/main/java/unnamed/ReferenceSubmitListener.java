/*
 * Validates the user's checked reference selection before continuing. The checked spots are
 * counted per program type, the primary type must be present, and no type may exceed its mode's
 * maxReferences. A failure leaves the dialog open and shows a Toast, while success dismisses the
 * dialog and hands the selection to the queue's next choice step with a fresh ResultConsumer.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Click listener that collects the checked references, validates the per-type reference counts and
 * either shows the problem as a {@code Toast} or dismisses the dialog and submits the references.
 */
public final class ReferenceSubmitListener implements View.OnClickListener {

    public final DecodeQueue queue;
    public final ArrayList items;
    /**
     * Parallel to items by index, so it must be at least as long as items.
     */
    public final boolean[] checked;
    public final ProgramId primaryType;
    public final AlertDialog dialog;
    public final ActivationRecord state;
    public final ArrayList pending;
    public final EditText countInput;
    public final TextView countLabel;

    public ReferenceSubmitListener(ActivationRecord state, DecodeQueue queue, ProgramId primaryType, AlertDialog dialog, EditText countInput, TextView countLabel, ArrayList items, ArrayList pending, boolean[] checked) {
        this.queue = queue;
        this.items = items;
        this.checked = checked;
        this.primaryType = primaryType;
        this.dialog = dialog;
        this.state = state;
        this.pending = pending;
        this.countInput = countInput;
        this.countLabel = countLabel;
    }

    @Override
    public final void onClick(View view) {
        ArrayList checkedSpots = new ArrayList();
        for (int ix = 0; ix < this.items.size(); ix++) {
            if (this.checked[ix]) checkedSpots.add((SnapshotConfig)this.items.get(ix));
        }
        // A LinkedHashMap keeps types in first-selected order, so with checked types X, X, Y it
        // holds {X=2, Y=1} and X is checked first.
        LinkedHashMap references = new LinkedHashMap();
        Iterator activations = checkedSpots.iterator();
        while (activations.hasNext()) {
            ProgramId type = ((SnapshotConfig)activations.next()).config.program;
            references.put(type, ((Integer)references.getOrDefault(type, 0)).intValue() + 1);
        }
        String thresholdMessage = "";
        // A missing primary type is reported before any limit is checked.
        if (!references.containsKey(this.primaryType)) {
            thresholdMessage = "Keep at least one reference for the primary activation type.";
        } else {
            Iterator iterator = references.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                ActivityMode mode = ActivationPrograms.findByKey((ProgramId)entry.getKey());
                if (mode == null) {
                    thresholdMessage = "An unsupported activation type was selected.";
                    break;
                }
                int maxReferences = mode.maxReferences;
                // A count equal to the limit passes: with maxReferences 2, two references pass,
                // while three give "<label> permits at most 2 references."
                if (((Integer)entry.getValue()).intValue() <= maxReferences) continue;
                thresholdMessage = new StringBuilder(mode.label).append(" permits at most ").append(maxReferences).append(" references.").toString();
                break;
            }
        }
        if (!thresholdMessage.isEmpty()) {
            // Returning here keeps the dialog open so the selection can be changed.
            Toast.makeText((Activity)this.queue.activity, thresholdMessage, Toast.LENGTH_LONG).show();
            return;
        }
        this.dialog.dismiss();
        // The selection starts at index 0 with an empty result list.
        this.queue.showNextChoice(this.state, checkedSpots, 0, new ArrayList<>(), new ResultConsumer(this.queue, this.primaryType, this.pending, this.countInput, this.countLabel, this.state, 0));
    }
}
