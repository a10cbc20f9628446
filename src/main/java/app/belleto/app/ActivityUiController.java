/*
 * Builds the Activity hub and the dialog for starting a POTA or SOTA activation. All app state is
 * read through StateSource, and every side effect (showing and styling dialogs, starting or ending
 * a session, spotting, background work, logging) goes through Actions, so one Bindings object can
 * supply both. In the start dialog, each edit of the reference field runs ReferenceLookup: it
 * checks the format, falls back to the cache when offline, and otherwise queues a delayed
 * background check whose result comes back through the scheduler. Start is enabled only in the
 * found, offline and error states. NearbyPotaParkLookup runs a background nearby-park search and
 * offers a chooser that fills the reference field. Both helpers keep a generation counter and a
 * closed flag, so late results are dropped once the input changes or the dialog closes.
 */
package app.belleto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.DisplayUtils;

import java.util.List;
import java.util.Locale;

/** Owns the Activity hub and start dialogs. */
final class ActivityUiController {
    /**
     * Debounce delay for the online reference check. Each edit cancels the queued check, so fast
     * typing posts only one lookup, 450 ms after the last keystroke.
     */
    private static final long REFERENCE_LOOKUP_DEBOUNCE_MILLIS = 450L;

    /**
     * Read-only view of host state. It is queried again each time a dialog is built or a click is
     * handled, so nothing here is cached between calls.
     */
    interface StateSource {
        ActivitySession currentActivity();

        List<QsoLogEntry> entriesForSession(String sessionId);

        ActivationProgress activationProgress();

        FieldReadiness fieldReadiness();

        PotaActivationSpotter.State potaSpotState();

        String activityStatusText();

        boolean automaticPotaSpotDefault();

        boolean internetAvailable();

        NearbyPotaParkFinder.Position potaPosition();

        String potaJurisdiction();

        long millisUntilUtcRollover();

        String shortUtc(long utcMillis);
    }

    /**
     * Visual weight passed to Actions.styleButton. PRIMARY is used for the start buttons,
     * SECONDARY for spot and nearby-park buttons, and DANGER for ending an activation.
     */
    enum Tone { PRIMARY, SECONDARY, DANGER }

    /**
     * Side effects delegated to the host: dialog presentation and styling, ending or starting a
     * session, POTA spotting, background threads, diagnostics and log messages.
     */
    interface Actions {
        AlertDialog showPanelDialog(String title, LinearLayout content);

        void styleInput(EditText input);

        void styleButton(Button button, Tone tone);

        void styleDialog(AlertDialog dialog);

        void bindOperatorTap(View view, String testTag, Runnable action);

        void confirmEndActivity(Runnable afterEnd);

        void requestPotaSpotNow();

        void setAutomaticPotaSpotDefault(boolean enabled);

        /**
         * The start dialog dismisses itself only when this returns true, so a refused start leaves
         * the dialog open with the user's input intact.
         */
        boolean startActivity(
                ActivityKind kind, String reference, boolean automaticPotaSpotting);

        void startBackground(String threadName, Runnable work);

        void diagnostic(String event);

        void append(String message);
    }

    /**
     * Lets one host object implement both halves. The first constructor passes that object as both
     * the state source and the action sink.
     */
    interface Bindings extends StateSource, Actions {}

    private final Activity activity;
    private final UiPalette ui;
    private final StateSource state;
    private final Actions actions;
    private final ActivityReferenceVerifier verifier;
    private final NearbyPotaParkService nearbyParks;
    private final UiTaskScheduler scheduler;
    /**
     * The start dialog currently on screen, or null. It is set right after show and cleared either
     * by dismiss() or by that same dialog's dismiss listener.
     */
    private AlertDialog startDialog;

    ActivityUiController(
            Activity activity, UiPalette ui, Bindings bindings,
            ActivityReferenceVerifier verifier, NearbyPotaParkService nearbyParks,
            UiTaskScheduler scheduler) {
        this(activity, ui, bindings, bindings, verifier, nearbyParks, scheduler);
    }

    /**
     * A null nearbyParks disables the nearby-park button. A null verifier makes cache lookups
     * return no entry.
     */
    ActivityUiController(
            Activity activity, UiPalette ui, StateSource state, Actions actions,
            ActivityReferenceVerifier verifier, NearbyPotaParkService nearbyParks,
            UiTaskScheduler scheduler) {
        this.activity = activity;
        this.ui = ui;
        this.state = state;
        this.actions = actions;
        this.verifier = verifier;
        this.nearbyParks = nearbyParks;
        this.scheduler = scheduler;
    }

    /**
     * Builds the hub panel and shows it. The click handlers are created before showPanelDialog
     * returns the dialog, so they reach it through a one-element array that is filled last. Each
     * handler checks it for null before dismissing.
     */
    AlertDialog show() {
        ActivitySession session = state.currentActivity();
        // A lambda cannot capture a variable assigned later, so the dialog is held in an array
        // slot instead.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        LinearLayout panel = verticalPanel(12, 8);
        panel.addView(largeValueLabel(state.activityStatusText()));
        // With an active session the hub shows status, progress, readiness, spotting and an end
        // button. Otherwise it shows the two start buttons.
        if (session.isActive()) {
            List<QsoLogEntry> entries = state.entriesForSession(session.id);
            // The plural suffix is dropped only for exactly one entry: 1 gives "1 QSO", while 0 or
            // 3 give "0 QSOs" or "3 QSOs".
            panel.addView(label("Started " + state.shortUtc(session.startedAtMillis)
                    + " · " + entries.size() + " QSO"
                    + (entries.size() == 1 ? "" : "s")));
            ActivationProgress progress = state.activationProgress();
            // The progress text depends on the time left until the UTC day changes.
            TextView progressLabel = label(progress.detailText(
                    state.millisUntilUtcRollover()));
            // Progress is drawn in the live colour once the activation qualifies and in the
            // warning colour before that.
            progressLabel.setTextColor(progress.qualified()
                    ? ui.meterLive : ui.warning);
            panel.addView(progressLabel);
            FieldReadiness readiness = state.fieldReadiness();
            TextView readinessLabel = label(readiness.compactText());
            // The readiness colour has three outcomes: not ready uses the tx colour, ready with no
            // warnings uses the live colour, and ready with warnings uses the warning colour.
            readinessLabel.setTextColor(!readiness.ready()
                    ? ui.tx
                    : (readiness.warnings.isEmpty()
                    ? ui.meterLive : ui.warning));
            panel.addView(readinessLabel);
            addSpotControls(panel, session);
            Button end = new Button(activity);
            end.setText(activity.getString(R.string.end_activation, session.kind.label));
            // confirmEndActivity receives a callback that closes this hub after the session ends,
            // so a cancelled confirmation leaves the hub open.
            end.setOnClickListener(v -> actions.confirmEndActivity(() -> {
                if (dialogRef[0] != null) dialogRef[0].dismiss();
            }));
            actions.styleButton(end, Tone.DANGER);
            panel.addView(end);
        } else {
            TextView description = label("Normal keeps one continuous log. Start an activation to create a separate POTA or SOTA log.");
            description.setTextColor(ui.mutedText);
            panel.addView(description);
            panel.addView(startButton(ActivityKind.POTA, R.string.start_pota_activation,
                    R.drawable.ic_pota_tree, "activity-start-pota", dialogRef));
            panel.addView(startButton(ActivityKind.SOTA, R.string.start_sota_activation,
                    R.drawable.ic_sota_mountain, "activity-start-sota", dialogRef));
        }
        // The slot is filled only here, after every handler that reads it has been created.
        dialogRef[0] = actions.showPanelDialog("Activity", panel);
        return dialogRef[0];
    }

    /**
     * Returns the start dialog while it is open, and null otherwise.
     */
    AlertDialog activeStartDialog() { return startDialog; }

    /**
     * Closes any open start dialog. Its dismiss listener cancels pending lookups, and the field is
     * nulled here as well in case no dialog was open.
     */
    void dismiss() {
        if (startDialog != null) startDialog.dismiss();
        startDialog = null;
    }

    /**
     * POTA controls appear only when the spotter reports a state. SOTA gets a notice and a button
     * that opens the SOTA spotting site in a browser. For other cases nothing is added.
     */
    private void addSpotControls(LinearLayout panel, ActivitySession session) {
        if (session.kind == ActivityKind.POTA
                && state.potaSpotState() != null) {
            PotaActivationSpotter.State spot = state.potaSpotState();
            TextView status = label("Automatic POTA spotting · " + spot.status);
            // The status colour is muted when spotting is disabled, live when enabled and on air,
            // and warning when enabled but not yet on air.
            status.setTextColor(spot.enabled
                    ? (spot.onAir ? ui.meterLive : ui.warning)
                    : ui.mutedText);
            panel.addView(status);
            Button manual = new Button(activity);
            manual.setText(R.string.spot_now);
            // Manual spotting can be requested only while automatic spotting is enabled and the
            // spotter reports on-air.
            manual.setEnabled(spot.enabled && spot.onAir);
            manual.setOnClickListener(v -> {
                actions.requestPotaSpotNow();
                Toast.makeText(activity, "POTA spot requested",
                        Toast.LENGTH_SHORT).show();
            });
            actions.styleButton(manual, Tone.SECONDARY);
            panel.addView(manual);
        } else if (session.kind == ActivityKind.SOTA) {
            TextView status = label("Automatic SOTA spotting · API approval required");
            status.setTextColor(ui.warning);
            panel.addView(status);
            Button manual = new Button(activity);
            manual.setText(R.string.open_sotawatch_manual_spot);
            // Routed through bindOperatorTap with a tag name instead of a plain click listener, so
            // the host decides how the tap is handled.
            actions.bindOperatorTap(manual, "sota-manual-spot",
                    () -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://sotawatch.sota.org.uk/"))));
            actions.styleButton(manual, Tone.SECONDARY);
            panel.addView(manual);
        }
    }

    /**
     * Each start button closes the hub before opening the start dialog, so the two dialogs are
     * never on screen together.
     */
    private Button startButton(
            ActivityKind kind, int text, int icon, String testTag,
            AlertDialog[] dialogRef) {
        Button button = new Button(activity);
        button.setText(text);
        // The tag string, for example activity-start-pota, identifies the button within the view
        // tree.
        button.setTag(testTag);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setCompoundDrawablePadding(dp(8));
        button.setOnClickListener(v -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
            showStart(kind);
        });
        actions.styleButton(button, Tone.PRIMARY);
        return button;
    }

    /**
     * Null and NORMAL are ignored because normal logging needs no activation. If a session is
     * already active, the conflict is logged and shown in a toast, and the hub is reopened instead
     * of a second start dialog.
     */
    void showStart(ActivityKind kind) {
        if (kind == null || kind == ActivityKind.NORMAL) return;
        if (state.currentActivity().isActive()) {
            ActivitySession current = state.currentActivity();
            String message = current.kind.label + " " + current.reference
                    + " is already active. End it before starting another activation.";
            actions.append(message);
            Toast.makeText(activity, message,
                    Toast.LENGTH_LONG).show();
            show();
            return;
        }
        LinearLayout panel = verticalPanel(12, 8);
        EditText reference = new EditText(activity);
        reference.setSingleLine(true);
        // Asks the keyboard for capital letters. The typed value is still normalized before any
        // check.
        reference.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        reference.setHint(kind == ActivityKind.POTA
                ? "Park reference(s): XX-YYYY or XX-YYYYY"
                : "Summit reference, e.g. W0C/FR-019");
        actions.styleInput(reference);
        panel.addView(sectionLabel(kind == ActivityKind.POTA ? "POTA park" : "SOTA summit"));
        panel.addView(reference);
        TextView status = label("Enter a reference to verify it online.");
        status.setTextColor(ui.mutedText);
        status.setPadding(dp(2), dp(6), dp(2), dp(4));
        panel.addView(status);

        // These stay null for SOTA. Later code tests for null before using them.
        CheckBox automaticSpot = null;
        NearbyPotaParkLookup nearbyLookup = null;
        if (kind == ActivityKind.POTA) {
            Button nearbyButton = new Button(activity);
            nearbyButton.setTag("pota-nearby-parks");
            nearbyButton.setText(R.string.choose_nearby_pota_park);
            actions.styleButton(nearbyButton, Tone.SECONDARY);
            TextView nearbyStatus = label(nearbyAvailabilityText());
            nearbyStatus.setTextColor(ui.mutedText);
            nearbyStatus.setPadding(dp(2), 0, dp(2), dp(4));
            NearbyPotaParkFinder.Position position = state.potaPosition();
            // An empty normalized jurisdiction means the station's subdivision is unknown, which
            // blocks the nearby search.
            String jurisdiction = StationJurisdiction.normalizeSubdivision(
                    state.potaJurisdiction());
            // The nearby search needs all three: a valid position, a known jurisdiction and the
            // service. nearbyAvailabilityText explains which one is missing.
            nearbyButton.setEnabled(position != null && position.valid()
                    && !jurisdiction.isEmpty() && nearbyParks != null);
            nearbyLookup = new NearbyPotaParkLookup(
                    reference, nearbyButton, nearbyStatus, position, jurisdiction);
            // Copied into an effectively final local so the click lambda can capture it.
            NearbyPotaParkLookup finalNearbyLookup1 = nearbyLookup;
            nearbyButton.setOnClickListener(v -> finalNearbyLookup1.find());
            panel.addView(nearbyButton);
            panel.addView(nearbyStatus);
            automaticSpot = new CheckBox(activity);
            automaticSpot.setText(R.string.pota_auto_spot);
            automaticSpot.setTextColor(ui.text);
            // The checkbox starts from the saved default. Pressing Start writes the current choice
            // back as the new default.
            automaticSpot.setChecked(state.automaticPotaSpotDefault());
            automaticSpot.setPadding(0, dp(6), 0, dp(2));
            panel.addView(automaticSpot);
            TextView help = label("Posts after the first successful Activator TX, refreshes before 30 minutes, and posts QRT when ended.");
            help.setTextColor(ui.mutedText);
            panel.addView(help);
            TextView multiParkHelp = label("For a multi-park activation, enter each overlapping reference separated by commas. BelleTo creates a separate ADIF export for every park.");
            multiParkHelp.setTextColor(ui.mutedText);
            panel.addView(multiParkHelp);
        }
        ScrollView panelScroller = new ScrollView(activity);
        panelScroller.addView(panel);
        // The positive button gets a null listener here and is rewired after show. A listener set
        // through the builder would dismiss the dialog on every click, even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Start " + kind.label + " Activation")
                .setView(panelScroller)
                .setPositiveButton("Start", null)
                .setNegativeButton("Cancel", null)
                .create();
        final CheckBox finalAutomaticSpot = automaticSpot;
        ReferenceLookup finalLookup = new ReferenceLookup(kind, reference, status);
        NearbyPotaParkLookup finalNearbyLookup = nearbyLookup;
        // Every edit reaches referenceChanged through afterTextChanged, restarting validation and
        // the debounce.
        reference.addTextChangedListener(finalLookup);
        final EditText finalReference = reference;
        final AlertDialog finalDialog = dialog;
        // Dialog buttons exist only after the dialog is shown, so binding and rewiring happen in
        // this listener.
        dialog.setOnShowListener(shown -> {
            actions.styleDialog(finalDialog);
            if (finalNearbyLookup != null) finalNearbyLookup.bind(finalDialog);
            Button positive = finalDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                // The lookup must hold the button before the first referenceChanged, so that
                // update can disable Start for empty or malformed input.
                finalLookup.bind(finalDialog, positive);
                positive.setOnClickListener(v -> {
                    String value = ActivityReferenceLookupClient.normalize(
                            finalReference.getText().toString());
                    if (value.isEmpty()) {
                        finalReference.setError((kind == ActivityKind.POTA ? "Park" : "Summit")
                                + " required");
                        return;
                    }
                    // canStart returns false and starts a fresh lookup when the typed value
                    // differs from the last resolved one. Start then needs a second press once the
                    // result arrives.
                    if (!finalLookup.canStart(value)) return;
                    boolean enableAutomaticSpot = kind == ActivityKind.POTA
                            && finalAutomaticSpot != null
                            && finalAutomaticSpot.isChecked();
                    // The active-session check is repeated because a session may have started
                    // while this dialog was open. The conflict is shown in the dialog's status
                    // line.
                    if (state.currentActivity().isActive()) {
                        ActivitySession current = state.currentActivity();
                        String message = current.kind.label + " " + current.reference
                                + " is already active. End it before starting another activation.";
                        status.setText(message);
                        status.setTextColor(ui.tx);
                        Toast.makeText(activity, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (kind == ActivityKind.POTA) {
                        // The automatic-spot choice is saved only for POTA and before the start
                        // attempt, so it persists even if startActivity refuses.
                        actions.setAutomaticPotaSpotDefault(enableAutomaticSpot);
                    }
                    if (actions.startActivity(kind, value, enableAutomaticSpot)) {
                        finalDialog.dismiss();
                    }
                });
                // Runs the initial evaluation, which for an empty field shows the prompt and
                // disables Start.
                finalLookup.referenceChanged();
            }
        });
        // Cancels queued and in-flight lookups and closes any park chooser. startDialog is cleared
        // only if it still points to this dialog, so a newer dialog's reference survives.
        dialog.setOnDismissListener(ignored -> {
            finalLookup.close();
            if (finalNearbyLookup != null) finalNearbyLookup.close();
            if (startDialog == finalDialog) startDialog = null;
        });
        dialog.show();
        // Recorded after show. styleDialog runs both here and in the show listener.
        startDialog = dialog;
        actions.styleDialog(dialog);
    }

    /**
     * Picks one message in priority order: missing GPS position first, then unknown jurisdiction,
     * otherwise the boundary warning.
     */
    private String nearbyAvailabilityText() {
        NearbyPotaParkFinder.Position position = state.potaPosition();
        if (position == null || !position.valid())
            return activity.getString(R.string.nearby_pota_gps_unavailable);
        boolean jurisdictionMissing = StationJurisdiction.normalizeSubdivision(
                state.potaJurisdiction()).isEmpty();
        return activity.getString(jurisdictionMissing
                ? R.string.nearby_pota_jurisdiction_unavailable
                : R.string.nearby_pota_boundary_warning);
    }

    /**
     * One nearby-park search per button press. The button stays disabled until a result or failure
     * is accepted, and the chooser fills the reference field, which triggers normal verification.
     */
    private final class NearbyPotaParkLookup {
        private final EditText reference;
        private final Button button;
        private final TextView status;
        private final NearbyPotaParkFinder.Position position;
        private final String jurisdiction;
        private AlertDialog parent;
        private AlertDialog chooser;
        private boolean closed;
        private int generation;

        NearbyPotaParkLookup(
                EditText reference, Button button, TextView status,
                NearbyPotaParkFinder.Position position,
                String jurisdiction) {
            this.reference = reference;
            this.button = button;
            this.status = status;
            this.position = position;
            this.jurisdiction = jurisdiction;
        }

        /**
         * Reopens the helper for a newly shown parent dialog by clearing the closed flag.
         */
        void bind(AlertDialog parent) {
            this.parent = parent;
            closed = false;
        }

        /**
         * Repeats the button's enable conditions and also requires the parent dialog to be
         * showing, so a stray call after close does nothing.
         */
        void find() {
            if (closed || parent == null || !parent.isShowing()
                    || nearbyParks == null || position == null || !position.valid()
                    || jurisdiction.isEmpty()) return;
            // Each search takes a new generation number. Only the result of the latest search
            // while the dialog is open is applied.
            int requestGeneration = ++generation;
            button.setEnabled(false);
            button.setText(R.string.finding_nearby_pota_parks);
            status.setText(activity.getString(R.string.checking_nearby_pota_parks,
                    jurisdiction));
            status.setTextColor(ui.mutedText);
            // The search and the internet check run on a background thread. Both the success and
            // failure paths are handed back through the scheduler before touching any views.
            actions.startBackground("pota-nearby-parks", () -> {
                try {
                    NearbyPotaParkService.Result result =
                            nearbyParks.find(position, jurisdiction, state.internetAvailable());
                    scheduler.run(() -> showResults(result, requestGeneration));
                } catch (Exception failure) {
                    actions.diagnostic("Nearby POTA park lookup failed: jurisdiction="
                            + jurisdiction + " error=" + failure.getMessage());
                    scheduler.run(() -> showFailure(failure, requestGeneration));
                }
            });
        }

        /**
         * Raising the generation makes accept reject any search still running when the dialog
         * closes.
         */
        void close() {
            closed = true;
            generation++;
            if (chooser != null && chooser.isShowing()) chooser.dismiss();
            chooser = null;
            parent = null;
        }

        private void showResults(
                NearbyPotaParkService.Result result, int requestGeneration) {
            if (!accept(requestGeneration)) return;
            restoreButton();
            if (result == null || result.parks.isEmpty()) {
                status.setText(R.string.no_nearby_pota_parks);
                status.setTextColor(ui.warning);
                return;
            }
            // Each label shows reference, name and distance in both units. For example, 10 km ×
            // 0.621371 = 6.21 mi, shown as "10.0 km / 6.2 mi away".
            String[] labels = new String[result.parks.size()];
            for (int index = 0; index < result.parks.size(); index++) {
                NearbyPotaParkFinder.Park park = result.parks.get(index);
                double miles = park.distanceKm * 0.621371d;
                labels[index] = park.reference + " · " + park.name + "\n"
                        + String.format(Locale.US, "%.1f km / %.1f mi away",
                        park.distanceKm, miles);
            }
            chooser = new AlertDialog.Builder(activity)
                    .setTitle("Nearby POTA parks")
                    .setItems(labels, (ignored, which) -> {
                        // Guards the tapped index against the park list before reading it.
                        if (which < 0 || which >= result.parks.size()) return;
                        NearbyPotaParkFinder.Park park = result.parks.get(which);
                        // Setting the text fires the reference watcher, which runs a normal online
                        // verification of the chosen park.
                        reference.setText(park.reference);
                        reference.setSelection(reference.length());
                        status.setText(activity.getString(
                                R.string.nearby_pota_selected, park.reference));
                        status.setTextColor(ui.warning);
                    })
                    .setNegativeButton("Cancel", null)
                    .create();
            AlertDialog finalChooser = chooser;
            chooser.setOnShowListener(ignored -> actions.styleDialog(finalChooser));
            // Clears the field when the chooser closes, so close() does not try to dismiss a
            // dialog that is already gone.
            chooser.setOnDismissListener(ignored -> chooser = null);
            chooser.show();
            actions.styleDialog(chooser);
            // The status reports whether the list came from cache (warning colour) or a fresh
            // fetch (live colour). Choosing a park later replaces this text.
            status.setText(result.cached ? R.string.nearby_pota_cached_loaded
                    : R.string.nearby_pota_loaded);
            status.setTextColor(result.cached ? ui.warning : ui.meterLive);
        }

        private void showFailure(Exception failure, int requestGeneration) {
            if (!accept(requestGeneration)) return;
            restoreButton();
            // Falls back to a generic phrase when the failure has no message.
            String message = failure != null && failure.getMessage() != null
                    ? failure.getMessage()
                    : "lookup unavailable";
            status.setText(activity.getString(R.string.nearby_pota_lookup_failed, message));
            status.setTextColor(ui.warning);
        }

        /**
         * Accepts a result only if the helper is still open, the request is the latest one, and
         * the parent dialog is still showing.
         */
        private boolean accept(int requestGeneration) {
            return !closed && generation == requestGeneration && parent != null
                    && parent.isShowing();
        }

        private void restoreButton() {
            button.setText(R.string.choose_nearby_pota_park);
            button.setEnabled(true);
        }
    }

    /**
     * Only FOUND, OFFLINE and ERROR permit starting. PENDING, EMPTY and MALFORMED block it without
     * an error message, while NOT_FOUND and INACTIVE set a field error.
     */
    private enum LookupState { EMPTY, MALFORMED, OFFLINE, PENDING, FOUND, NOT_FOUND, INACTIVE, ERROR }

    /**
     * Watches the reference field, validates each value, and drives both the status line and the
     * Start button's enabled state.
     */
    private final class ReferenceLookup implements TextWatcher {
        private final ActivityKind kind;
        private final EditText input;
        private final TextView status;
        private AlertDialog dialog;
        private Button startButton;
        /**
         * The queued debounce runnable, or null when no lookup is waiting. It is kept so that a
         * newer edit or close can remove it from the scheduler.
         */
        private Runnable pending;
        // Bumped on every change so results of outdated lookups are ignored.
        private int generation;
        private boolean closed;
        /**
         * The normalized value the current state describes. It is empty while a lookup is queued
         * or the input is empty or malformed, which makes canStart restart the lookup.
         */
        private String resolved = "";
        private LookupState state = LookupState.EMPTY;

        ReferenceLookup(ActivityKind kind, EditText input, TextView status) {
            this.kind = kind;
            this.input = input;
            this.status = status;
        }

        void bind(AlertDialog dialog, Button start) {
            this.dialog = dialog;
            startButton = start;
            closed = false;
        }

        void close() {
            closed = true;
            generation++;
            if (pending != null) scheduler.remove(pending);
            pending = null;
        }

        /**
         * The checks run in a fixed order: empty, format, then connectivity, and only then is a
         * delayed online lookup queued. The early exits never contact the verifier.
         */
        void referenceChanged() {
            int requestGeneration = ++generation;
            resolved = "";
            if (pending != null) scheduler.remove(pending);
            pending = null;
            String value = ActivityReferenceLookupClient.normalize(
                    input.getText().toString());
            if (value.isEmpty()) {
                update(LookupState.EMPTY, "Enter a reference to verify it online.",
                        ui.mutedText, false);
                return;
            }
            if (!ActivityReferenceLookupClient.isPlausible(kind, value)) {
                update(LookupState.MALFORMED, kind == ActivityKind.POTA
                                ? "Use XX-YYYY or XX-YYYYY (ISO country code + 4–5 digits)"
                                : "Use a summit reference such as W0C/FR-019",
                        ui.tx, false);
                return;
            }
            // Offline, the value counts as resolved right away and Start is allowed. A cached
            // entry is shown in the warning colour to mark it as unverified now.
            if (!ActivityUiController.this.state.internetAvailable()) {
                resolved = value;
                ActivityReferenceLookupClient.Result cached = cache(value);
                update(LookupState.OFFLINE, cached == null
                                ? "Offline · reference cannot be verified; activation may still be started."
                                : "Offline · cached: " + cached.reference + " · "
                                + (cached.name.isEmpty()
                                ? "reference confirmed previously" : cached.name),
                        cached == null ? ui.mutedText : ui.warning, true);
                return;
            }
            update(LookupState.PENDING, "Looking up " + value + "…", ui.mutedText, false);
            pending = () -> {
                // Clears itself before running, so a later close or edit does not try to remove a
                // runnable that has already fired.
                pending = null;
                performLookup(value, requestGeneration);
            };
            scheduler.postDelayed(pending, REFERENCE_LOOKUP_DEBOUNCE_MILLIS);
        }

        /**
         * Called on Start with the typed value. It sets a field error for format, not-found and
         * inactive cases. A value that changed since the last check starts a new lookup instead of
         * starting the activation.
         */
        boolean canStart(String value) {
            value = ActivityReferenceLookupClient.normalize(value);
            if (!ActivityReferenceLookupClient.isPlausible(kind, value)) {
                input.setError((kind == ActivityKind.POTA ? "Park" : "Summit")
                        + " reference format is invalid");
                return false;
            }
            if (!value.equals(resolved)) {
                referenceChanged();
                return false;
            }
            if (state == LookupState.NOT_FOUND) {
                input.setError("Reference was not found");
                return false;
            }
            if (state == LookupState.INACTIVE) {
                input.setError("Reference is not currently valid for activation");
                return false;
            }
            return state == LookupState.FOUND || state == LookupState.OFFLINE
                    || state == LookupState.ERROR;
        }

        /**
         * The thread name is derived from the kind, for example "pota-reference-lookup". Any
         * exception from verify is logged and turned into the ERROR state.
         */
        private void performLookup(String value, int requestGeneration) {
            actions.startBackground(kind.name().toLowerCase(Locale.US) + "-reference-lookup",
                    () -> {
                        try {
                            ActivityReferenceLookupClient.Result result =
                                    verifier.verify(kind, value);
                            scheduler.run(() -> applyResult(value, requestGeneration, result));
                        } catch (Exception failure) {
                            actions.diagnostic(kind.label + " reference lookup failed: reference="
                                    + value + " error=" + failure.getMessage());
                            scheduler.run(() -> applyError(value, requestGeneration));
                        }
                    });
        }

        /**
         * A result that is not found blocks Start, as does one that is found but not active. Only
         * an active reference reaches FOUND with a check mark.
         */
        private void applyResult(String value, int requestGeneration,
                                 ActivityReferenceLookupClient.Result result) {
            if (!accept(value, requestGeneration)) return;
            resolved = value;
            if (!result.found) {
                update(LookupState.NOT_FOUND,
                        "Reference not found · check the identifier before starting.",
                        ui.tx, false);
                return;
            }
            // Uses the reference's name when the verifier supplies one, otherwise a generic
            // confirmation.
            String detail = result.name.isEmpty() ? "Reference confirmed" : result.name;
            if (!result.active) {
                update(LookupState.INACTIVE,
                        "Found: " + detail + " · not currently valid for activation.",
                        ui.tx, false);
                return;
            }
            update(LookupState.FOUND,
                    "✓ " + result.reference + " · " + detail,
                    ui.meterLive, true);
        }

        /**
         * A failed lookup still allows Start. The text prefers a cached entry, then separates
         * online failure from being offline.
         */
        private void applyError(String value, int requestGeneration) {
            if (!accept(value, requestGeneration)) return;
            resolved = value;
            ActivityReferenceLookupClient.Result cached = cache(value);
            // The muted colour is used only for the offline case without a cached entry. Every
            // other case uses the warning colour.
            update(LookupState.ERROR, cached != null
                            ? "Lookup unavailable · cached: " + cached.reference + " · "
                            + (cached.name.isEmpty() ? "previously confirmed" : cached.name)
                            : (ActivityUiController.this.state.internetAvailable()
                            ? "Lookup unavailable · verify the reference manually before starting."
                            : "Offline · reference cannot be verified; activation may still be started."),
                    cached == null && !ActivityUiController.this.state.internetAvailable()
                            ? ui.mutedText : ui.warning,
                    true);
        }

        /**
         * Returns null when there is no verifier or no cached entry for this kind and value.
         */
        private ActivityReferenceLookupClient.Result cache(String value) {
            return verifier == null ? null : verifier.cached(kind, value);
        }

        /**
         * Besides the generation and dialog checks, the field must still hold the same normalized
         * value, so a result for text the user has since changed is dropped.
         */
        private boolean accept(String value, int requestGeneration) {
            return !closed && requestGeneration == generation && dialog != null
                    && dialog.isShowing() && value.equals(ActivityReferenceLookupClient
                    .normalize(input.getText().toString()));
        }

        /**
         * The single place where state, status text, colour and Start's enabled flag change
         * together, keeping them consistent.
         */
        private void update(
                LookupState newState, String text, int color, boolean allowStart) {
            state = newState;
            status.setText(text);
            status.setTextColor(color);
            if (startButton != null) startButton.setEnabled(allowStart);
        }

        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
        /**
         * Only the after-change callback is used, so the lookup sees the final text of each edit.
         */
        @Override public void afterTextChanged(Editable value) { referenceChanged(); }
    }

    /**
     * Padding is given in dp and converted for the screen density.
     */
    private LinearLayout verticalPanel(int horizontalDp, int verticalDp) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
        panel.setBackgroundColor(ui.dialogBackground);
        return panel;
    }

    /**
     * A null text becomes an empty string.
     */
    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(text == null ? "" : text);
        view.setTextColor(ui.text);
        return view;
    }

    private TextView largeValueLabel(String text) {
        TextView view = label(text);
        view.setTextSize(18);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setSingleLine(true);
        return view;
    }

    private TextView sectionLabel(String text) {
        TextView view = label(text);
        view.setTextColor(ui.mutedText);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(2), dp(10), dp(2), dp(4));
        return view;
    }

    /**
     * Converts density-independent pixels to pixels for this activity's display.
     */
    private int dp(int value) {
        return DisplayUtils.dp(activity, value);
    }
}
