/*
 * Runs a location lookup for an activation program and holds the session that shows its result, in
 * one of two shapes chosen by the constructor. Kind 0 builds a TaskOwner whose generation counter
 * and closed flag decide whether a submitted lookup still counts. Kind 1 only groups activity
 * helpers around one MainActivityBridge. startLookup first calls dismissActivation, which bumps
 * the generation so earlier lookups are superseded and closes any dialog. It then checks for a
 * location, writes a status line and submits a LeasedTask carrying the new generation to the
 * activity's scoped task runner. dismissActivation and startLookup rely on fields that only the
 * first constructor sets.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Owns the activation-location dialog and its background catalog lookup.
 */
public final class ActivationSession2 implements AutoCloseable {
    /**
     * 0 from the lookup constructor, 1 from the activity constructor; close branches on it.
     */
    public final int kind;
    public final Object secondFeed;
    public final Object host;
    public final Object owner;
    /**
     * ThemeColors for status text colours in kind 0; in kind 1 an ActivityBinding, also held in
     * binding.
     */
    public final Object settings;
    /**
     * In kind 0, supplies the current LatLon, which startLookup accepts as null unless gnssOnly is
     * set.
     */
    public Object supplier;
    public Object radioGate;
    /**
     * In kind 0 this holds a TaskOwner, not the AppSupport passed under the same name; that
     * AppSupport goes to secondFeed.
     */
    public Object queue;
    public final Object firstFeed;
    /**
     * The open AlertDialog, or null when none is showing.
     */
    public Object dialog;
    /** Kind 1's binding that readers ask whether the activity's window is shown. */
    public Object binding;

    public ActivationSession2(Activity host, ThemeColors settings, AppSupport presentation, AppSupport queue, UiPoster ui, IgnoreMap worker, LocationIndex network, ActivationLocationMap facade, TaskSupplier clock) {
        this.kind = 0;
        this.owner = host;
        this.settings = settings;
        this.firstFeed = presentation;
        this.secondFeed = queue;
        this.host = facade;
        this.supplier = clock;
        TypedLongSupplier timeSupplier = new TypedLongSupplier(0,presentation);
        ActionConsumer3 consumer = new ActionConsumer3(0,queue);
        this.radioGate = new AppLogger(worker, network, timeSupplier, consumer);
        DialogController dialogController = new DialogController(queue);
        // A null ui throws NullPointerException here, before queue is assigned.
        ActionConsumer3 uiAdapter = new ActionConsumer3(1,Objects.requireNonNull(ui));
        this.queue = new TaskOwner(dialogController, uiAdapter);
    }

    private final void noOp() {}

    @Override
    public final void close() {
        // Kind 0 closes the TaskOwner first, so a later startLookup finds it closed and submits
        // nothing, then dismisses; every other kind returns without doing anything.
        switch (kind) {
            case 0:
                ((TaskOwner)queue).close();
                dismissActivation();
                return;
            default:
                return;
        }
    }

    /**
     * Invalidates pending catalog work and dismisses any open dialog.
     */
    public void dismissActivation() {
        ((TaskOwner)queue).generation = ((TaskOwner)queue).generation+1;
        Dialog dialog = (AlertDialog) this.dialog;
        // The field is cleared before dismiss, and errors from dismiss are swallowed, so the
        // location map's dialogs are still dismissed afterwards.
        this.dialog = null;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException | LinkageError e) {}
        }
        ((ActivationLocationMap) host).dismissDialogs();
    }

    /**
     * Loads the activation catalog for the selected program on the background queue.
     */
    public void startLookup(
            final ProgramId selectedProgram,
            final boolean gnssOnly, final String query, final TextView status, final Consumer onSuccess
    ) {
        // Every lookup ends the previous one first, so the generation rises twice per call, e.g.
        // from 5 to 6 here and to 7 below.
        dismissActivation();
        final LatLon location = (LatLon) ((TaskSupplier) supplier).get();
        // Without gnssOnly the lookup runs even with a null location; with it, a missing fix stops
        // here with the orange notice.
        final boolean hasLocation = !gnssOnly || location != null;
        if (!hasLocation) {
            status.setText(R.string.activation_location_gnss_unavailable);
            status.setTextColor(((ThemeColors) settings).orange);
            return;
        }
        // The loading text is set before the closed check, so a closed session leaves it showing
        // with no lookup started.
        status.setText(((Activity) owner).getString(R.string.loading_cached_activation_catalog, selectedProgram.id));
        status.setTextColor(((ThemeColors) settings).secondaryText);

        TaskOwner taskOwner = (TaskOwner) this.queue;
        // Locale.US keeps lowercasing the same on every device locale, e.g. id "XY" gives
        // "activation-catalog-xy".
        String taskName = "activation-catalog-" + selectedProgram.id.toLowerCase(Locale.US);
        NearbyLocationsSupplier nearbyLocations = new NearbyLocationsSupplier(this, selectedProgram, gnssOnly, query, location);
        DispatchingConsumer2 resultConsumer = new DispatchingConsumer2(this, selectedProgram, gnssOnly, location, status, onSuccess);
        if (!taskOwner.closed) {
            // A failure is only reported while this lookup is still the latest one.
            long generation = taskOwner.generation + 1L;
            taskOwner.generation = generation;
            try {
                DialogController controller = taskOwner.controller;
                LeasedTask task = new LeasedTask(taskOwner, generation, nearbyLocations, resultConsumer, 0);
                // A false return means the runner refused the task; the consumer then gets an
                // error result at once, on the calling thread.
                if (((MainActivityBridge) controller.host.primary).activity.scopedTasks.submit(task, taskName)) {
                    return;
                }
                resultConsumer.accept(LocationSearchResult.fromError(new IllegalStateException("Location search queue unavailable")));
                return;
            } catch (RuntimeException | LinkageError e) {
                if (!taskOwner.closed && taskOwner.generation == generation) {
                    resultConsumer.accept(LocationSearchResult.fromError(e));
                }
            }
        }
    }

    public ActivationSession2(MainActivity mainActivity) {
        this.kind = 1;
        // One bridge, built with 8, backs every helper below; supplier, radioGate, queue and
        // dialog stay null in this kind.
        MainActivityBridge bridge = new MainActivityBridge(mainActivity, 8);
        this.owner = new MainPanelController(bridge);
        this.settings = new ActivityBinding(bridge, 0);
        // binding and settings refer to the same ActivityBinding object.
        this.binding = this.settings;
        this.firstFeed = new RuntimeServiceHub(bridge);
        this.secondFeed = new ClockHost(bridge);
        this.host = new ActivityBinding(bridge, 8);
    }

}
