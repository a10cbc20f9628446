/*
 * Serves as the click listener for three dialogs and as the result sink of the ADIF import
 * preview. The fields hold different objects depending on kind and constructor, and each method
 * casts them back. In onClick, kind 0 closes the manual and selection dialogs and posts the chosen
 * activation, kind 1 submits a background location reference check, and any other kind opens the
 * map overlay chooser. accept and onFailure end an import: both free the preview dialog and show a
 * message, but only success dismisses it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * One click listener for three dialogs; kind selects the branch and how the generic fields are
 * read. The (AppLogger, AlertDialog, kind) form is instead the ADIF import preview's outcome:
 * kind 0 receives the import's TX window, kind 1 its failure (a reason, or the queue's error).
 */
public final class DialogActionListener implements View.OnClickListener, Consumer<Object>, ImportRequest, WindowCallback {
    public final int kind;
    public final Object context;
    public final Object data;
    public final Object list;
    public final Object input;
    public final Object view;
    public final Object extra;

    /**
     * Generic form: what each field holds depends on the kind, as the matching onClick branch
     * casts it.
     */
    public DialogActionListener(Object context, Object data, Object list, Object input, Object view, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.data = data;
        this.list = list;
        this.input = input;
        this.view = view;
        this.extra = extra;
    }
    /**
     * This form is always kind 1. ok_button is stored as input and read back in onClick as the
     * name field, and error_View becomes the view that shows the status text.
     */
    public DialogActionListener(ActivationDialogController2 controller, ActivationRecord[] out_selected, ProgramId excluded_program_id, ArrayList discovered_program_ids, EditText ok_button, TextView error_View) {

        this.kind = 1;
        this.context = controller;
        this.data = out_selected;
        this.extra = excluded_program_id;
        this.list = discovered_program_ids;
        this.input = ok_button;
        this.view = error_View;
    }

    /** The outcome of the import that the preview dialog's import button started. */
    public DialogActionListener(AppLogger importer, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.context = importer;
        this.data = dialog;
        // The fields this form leaves unused must still be assigned because they are final, so
        // they are set to null.
        this.list = null;
        this.input = null;
        this.view = null;
        this.extra = null;
    }

    @Override
    public final void accept(Object outcome) {
        // For accept, kind 0 means the import succeeded and kind 1 means it failed; onClick reads
        // the same kind differently.
        switch (this.kind) {
            case 0: {
                AppLogger importer = (AppLogger) this.context;
                AlertDialog dialog = (AlertDialog) this.data;
                TxWindow imported = (TxWindow) outcome;
                // The preview is done with once the QSOs are stored; the counts are shown and the
                // logbook page reads the log again, as after a manual QSO.
                AppLogger.setDialogBusy(dialog, false);
                // After a success the preview is closed; on failure it stays open.
                dialog.dismiss();
                LogbookView logbook = ((MainActivity) importer.context).views.gridLabels;
                // Reloading is skipped when the logbook page has no view yet.
                if (logbook != null) {
                    logbook.reload();
                }
                // The counts come from the window's startSlot, slotCount and index fields. For
                // example, 12, 3 and 1 gives "ADIF import: 12 imported, 3 already logged, 1
                // rejected."
                importer.binding.showMessage("ADIF import: " + imported.startSlot + " imported, "
                        + imported.slotCount + " already logged, " + imported.index + " rejected.");
                return;
            }
            case 1:
                // A Throwable is turned into text by failureMessage; any other value, such as a
                // reason string, goes through String.valueOf, so null shows as "null".
                failImport(outcome instanceof Throwable
                        ? RadioOperatingController.failureMessage((Throwable) outcome) : String.valueOf(outcome));
                return;
            default:
                // Only kinds 0 and 1 have an import meaning; any other kind reaching accept is
                // rejected.
                throw new IllegalStateException("Unknown import outcome kind " + this.kind);
        }
    }

    /** The import's counts, as its follow-up hands them on. */
    @Override
    public final void accept(TxWindow imported) {
        // The cast selects the Object overload, so the call goes through the kind switch instead
        // of recursing into this method.
        accept((Object) imported);
    }

    /** The import could not even be queued (ActionConsumer kind 13). */
    @Override
    public final void onFailure(Throwable error) {
        failImport(RadioOperatingController.failureMessage(error));
    }

    /**
     * Leaves the preview shown, unlike the success path. It requires data to be the AlertDialog
     * and context to be the AppLogger, as the three-argument constructor sets them.
     */
    private void failImport(String reason) {
        // The dialog is freed again, so the operator can retry or cancel the import.
        AppLogger.setDialogBusy((AlertDialog) this.data, false);
        ((AppLogger) this.context).binding.showMessage("ADIF import failed: " + reason);
    }

    @Override
    public final void onClick(View view) {
        // Here kind 0 is the manual location confirmation, kind 1 the location reference check,
        // and every other kind the map overlay chooser.
        switch (this.kind) {
            case 0: {
                ActivationLocationMap controller = (ActivationLocationMap)this.context;
                Dialog manualDialog = (AlertDialog)this.data;
                Dialog selectionDialog = (AlertDialog)this.list;
                BiConsumer selectionCallback = (BiConsumer)this.input;
                ActivationRecord selected = (ActivationRecord)this.view;
                ProgramId excludedProgramId = (ProgramId)this.extra;
                // Both dialogs are dismissed before the GuardedAction (kind 1) is posted to the
                // decor view, so the selection callback runs on a later pass of the main thread
                // rather than inside this click.
                manualDialog.dismiss();
                selectionDialog.dismiss();
                controller.activity.getWindow().getDecorView().post(new GuardedAction(controller, selectionCallback, selected, excludedProgramId, 1));
                return;
            }
            case 1: {
                ActivationDialogController2 dialogController = (ActivationDialogController2)this.context;
                ActivationRecord[] selectedActivation = (ActivationRecord[])this.data;
                ProgramId excludedProgramId = (ProgramId)this.extra;
                ArrayList discoveredProgramIds = (ArrayList)this.list;
                EditText nameInput = (EditText)this.input;
                TextView errorView = (TextView)this.view;
                ActivationRecord selected = selectedActivation[0];
                // If no activation has been chosen yet, the click does nothing and the error view
                // is left unchanged.
                if (selected == null) {
                    return;
                }
                DecodeQueue queue = dialogController.reporter;
                // Replaces any earlier error with a checking message while the lookup runs.
                errorView.setText(R.string.checking_activation_location_references);
                // TaskRunnable kind 0 is the location reference options lookup, in this argument order.
                TaskRunnable task = new TaskRunnable(queue, selected, errorView, excludedProgramId, discoveredProgramIds, nameInput, 0);
                // The dialogs' activity is the MainActivity, whose background tasks run the check.
                ((MainActivity)queue.activity).backgroundTasks.submit(task, "activation-location-reference-options");
                return;
            }
        }
        // The chooser checks the row whose index equals currentOverlay[0]'s ordinal. For example,
        // ordinal 2 preselects the countries label.
        String[] overlayLabels = new String[4];
        QrzLogbookPanel owner = (QrzLogbookPanel)this.context;
        AwardScope[] currentOverlay = (AwardScope[])this.data;
        EnumMap overlayCache = (EnumMap)this.list;
        List currentOverlayState = (List)this.input;
        MapViewUpdater overlayUpdater = (MapViewUpdater)this.view;
        MapView mapView = (MapView)this.extra;
        // deps supplies both the strings and the dialog builder's context, so it must be an
        // Activity.
        Context context = (Activity)owner.deps;
        overlayLabels[0] = context.getString(R.string.logbook_map_worked);
        overlayLabels[1] = context.getString(R.string.logbook_map_states);
        overlayLabels[2] = context.getString(R.string.logbook_map_countries);
        overlayLabels[3] = context.getString(R.string.logbook_map_none);
        AlertDialog overlayDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.logbook_map_overlay_title)
                .setSingleChoiceItems(
                        (CharSequence[])overlayLabels,
                        currentOverlay[0].ordinal(),
                        (DialogInterface.OnClickListener)new AreaSelectionClickListener(owner, currentOverlay, overlayCache, currentOverlayState, overlayUpdater, mapView, 1)
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Any chooser the panel still holds is taken out and dismissed before the new one is
        // stored, so presenter keeps at most one overlay dialog.
        AlertDialog previousDialog = (AlertDialog)owner.presenter;
        owner.presenter = null;
        if (previousDialog != null) {
            previousDialog.dismiss();
        }
        owner.presenter = overlayDialog;
        overlayDialog.setOnDismissListener((DialogInterface.OnDismissListener)new AlertDismissListener(owner, overlayDialog, 1));
        overlayDialog.show();
    }
}
