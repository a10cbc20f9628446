/*
 * Consumer callback whose kind selects one of two result handlers, with its context held in
 * untyped fields that are cast on use. Kind 0 takes the references found for a location and merges
 * them through DecodeQueue.toReferences. If any merged entry belongs to the chosen program, it
 * replaces the destination list, writes those references into the input and shows a green
 * pluralized count. Any other kind handles a callsign save outcome while its dialog is showing.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class ResultConsumer
    implements Consumer {
    public final int kind;
    public final Object owner;
    public final Object context;
    public final Object target;
    public final EditText input;
    public final Object state;
    public final Object value;

    public ResultConsumer(Object owner,
        Object context,
        Object target,
        EditText input,
        Object state,
        Object value,
        int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
        this.target = target;
        this.input = input;
        this.state = state;
        this.value = value;
    }

    @Override
    public void accept(Object outcome) {
        switch (kind) {
        case 0:
            final DecodeQueue controller =
                (DecodeQueue) owner;
            final ProgramId program =
                (ProgramId) context;
            final ArrayList<ActivationReference> destination =
                (ArrayList<ActivationReference>) target;
            final EditText referenceInput = input;
            final TextView countLabel =
                (TextView) state;
            final ActivationRecord location =
                (ActivationRecord) value;
            // The outcome must be a list of ActivationReference, or this cast fails when the list
            // is read.
            final List<ActivationReference> found =
                (List<ActivationReference>) outcome;
            final String locationName = location.label;
            final ArrayList<ActivationReference> mergedReferences =
                DecodeQueue.toReferences(found);
            final ArrayList<String> matchedReferences = new ArrayList<>();
            final Iterator<ActivationReference> currentIterator =
                mergedReferences.iterator();
            while (currentIterator.hasNext()) {
                final ActivationReference next =
                    currentIterator.next();
                // Only references of the chosen program go into the input text, while the
                // destination list and the count take every merged entry. With two entries of the
                // program and one of another, the input shows two and the count says 3.
                if (program.equals(next.program)) {
                    matchedReferences.add(next.reference);
                }
            }
            // With no match for the program, the list, input and label stay as they were.
            if (matchedReferences.isEmpty()) {
                break;
            }
            destination.clear();
            destination.addAll(mergedReferences);
            referenceInput.setText(String.join(", ", matchedReferences));
            // The merged size picks the plural form and is also the second format argument; the
            // location label is the first.
            countLabel.setText(((Activity) controller.activity)
                .getResources()
                .getQuantityString(
                    R.plurals.location_program_references_selected,
                    mergedReferences.size(),
                    locationName,
                    mergedReferences.size()));
            countLabel.setTextColor(((ThemeColors) controller.palette).green);
            break;
        default:
            final RadioOperatingController promptState =
                (RadioOperatingController) owner;
            final AlertDialog dialog = (AlertDialog) context;
            final Button saveButton = (Button) target;
            final EditText callsignInput = input;
            final AtomicBoolean callsignSaved =
                (AtomicBoolean) state;
            final String savedCallsign = (String) value;
            final Outcome callsignSaveOutcome =
                (Outcome) outcome;
            // A result that arrives after the dialog has closed is dropped.
            if (!dialog.isShowing()) {
                break;
            }
            // Save is re-enabled before the outcome is checked, so a failure leaves it usable for
            // another try.
            saveButton.setEnabled(true);
            if (!callsignSaveOutcome.success) {
                callsignInput.setError(callsignSaveOutcome.message);
                break;
            }
            // The onboarding layout: first the Activity, second the callsign SettingsStore.
            ((SettingsStore) promptState.second).preferences.edit()
                .putBoolean("callsign_prompted", true).apply();
            // The saved flag is set only on success, after the prompt is marked done.
            callsignSaved.set(true);
            final MainActivity activity = (MainActivity) promptState.first;
            final MainActivityBridge host =
                (MainActivityBridge) ((RuntimeServiceHub) activity.services.hub).target;
            // The profile stores the callsign with the current grid before the status is
            // rebuilt and applied.
            activity.stationProfile.saveStation(savedCallsign, activity.stationProfile.grid(), activity.stationProfile.jurisdiction());
            // This rebuilds the status strip so it shows the new station.
            activity.stationStatusBinder.clearCurrentOperation();
            host.postMessage("Station callsign set to " + savedCallsign + ".");
            host.refreshControls();
            // The dialog closes only after the save, refresh and message are done.
            dialog.dismiss();
            break;
        }
    }
}
