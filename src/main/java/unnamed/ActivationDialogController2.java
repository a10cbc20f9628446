/*
 * Builds the form that starts an activation for one program: a reference field, buttons for cached
 * nearby locations and cache search, a button to choose programs at the picked location, spotting
 * and ADIF options, and program toggles. showActivation shows the form either as an AlertDialog or
 * inline in a given panel container. Its click and text listeners share this controller, a
 * one-element target holder and a candidate list. Only one form is live at a time: dismissDialogs
 * runs any parked cancel task, pauses the POTA helper, closes the cache holder and spot panel, and
 * dismisses the dialog, while close does this once and also closes the spot panel.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivationDialogController2 implements AutoCloseable {

    /**
     * The dialog shown now; it is set only after show in dialog mode and cleared by
     * dismissDialogs, and inline forms leave it null.
     */
    public AlertDialog activeDialog;
    /**
     * Set once by close; from then on showActivation returns without building anything.
     */
    public boolean closed;
    /**
     * Cancel task of an inline form, run and cleared by dismissDialogs; in dialog mode the same
     * task runs through the dismiss listener instead.
     */
    public CallbackTask pendingCancel;
    // The POTA reference helper of the form shown now; null for other programs and once dismissed.
    public ActivationLogic logic;
    public final Activity activity;
    public final ThemeColors settings;
    public final AppSupport activationSession;
    public final AppSupport spotTracker;
    public final ActivityBinding programRepository;
    public final ResourceCloser cacheHolder;
    public final IgnoreMap storeHolder;
    public final ActivationSession2 spotPanel;
    public final DecodeQueue reporter;
    public final Runnable onFinished;

    public ActivationDialogController2(
            Activity activity,
            ThemeColors settings,
            AppSupport activationSession,
            AppSupport spotTracker,
            ActivityBinding programRepository,
            UiPoster mainPoster,
            IgnoreMap spotMap,
            LocationIndex soundRouter,
            ActivationLocationMap handler,
            DecodeQueue reporter,
            TaskSupplier log,
            Runnable onActivationEnded
    ) {
        this.activity = activity;
        this.settings = settings;
        this.activationSession = activationSession;
        this.spotTracker = spotTracker;
        this.programRepository = programRepository;
        // Built once from the same activity, session and repository, and closed by dismissDialogs
        // each time a form is taken down, not only at close.
        this.cacheHolder = new ResourceCloser(
                activity, activationSession, spotTracker, programRepository);
        this.storeHolder = spotMap;
        this.spotPanel = new ActivationSession2(activity, settings, activationSession, spotTracker,
                mainPoster, spotMap, soundRouter, handler, log);
        this.reporter = reporter;
        this.onFinished = onActivationEnded;
    }

    @Override
    public void close() {
        // Calls after the first do nothing, so the spot panel is closed only once.
        if (closed) return;
        closed = true;
        spotPanel.close();
        dismissDialogs();
    }

    public void showActivation(
            ProgramId key,
            ActivationRecord currentTarget,
            LinearLayout panelContainer,
            Runnable onActivationStarted
    ) {
        // No form is built for a closed controller or for an activity that is finishing or
        // destroyed.
        if (closed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ActivityMode mode = ActivationPrograms.findByKey(key);
        // An unknown program key shows nothing, and onFinished does not run in this case.
        if (mode == null) {
            return;
        }
        Set caps = mode.features;
        String label = mode.shortTitle;
        MainActivityBridge holder = (MainActivityBridge) activationSession.primary;
        ActivityBinding dispatcher = (ActivityBinding) activationSession.secondary;
        // Only one activation may run at a time: the status text names the active one, goes to the
        // spot tracker and to a long toast, and onFinished runs even though no form was shown.
        if (dispatcher.currentActivation().isActive()) {
            String status = dispatcher.currentActivation().label()
                    .concat(" is already active. End it before starting another activation.");
            spotTracker.report(status);
            Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
            onFinished.run();
            return;
        }
        // Takes down any earlier form first, so its dialog, inline cancel task and POTA helper do
        // not linger beside the new one.
        dismissDialogs();

        // A one-element array lets the click and text listeners below read and replace the chosen
        // location record after this method has returned.
        final ActivationRecord[] target = new ActivationRecord[]{currentTarget};
        String programShortTitle = label;
        AppSupport panel = new AppSupport(activity, settings);
        Theme theme = (Theme) panel.secondary;
        LinearLayout panelView = panel.buildLayout();
        TextView title = new TextView(activity);
        title.setText(programShortTitle.concat(" location"));
        title.setTextColor(theme.textColor);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(theme.dp(2), theme.dp(10), theme.dp(2), theme.dp(4));
        panelView.addView(title);
        EditText primaryReference = new EditText(activity);
        primaryReference.setTag("activation-primary-reference");
        primaryReference.setSingleLine(true);
        primaryReference.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The hint gives an example for POTA and SOTA; any other program gets its key followed by
        // " reference".
        primaryReference.setHint(ProgramId.POTA.equals(key)
                ? "Park reference(s), e.g. US-1234"
                : ProgramId.SOTA.equals(key)
                ? "Reference, e.g. W0C/FR-019"
                : key + " reference");
        ((ButtonStyler) ((MainPanelController) ((MainActivityBridge) spotTracker.primary)
                .activity.controllers.panelController).host.activity.views.inputBar.inputStyler).style(primaryReference);
        panelView.addView(primaryReference);
        CatalogSnapshot snapshotForStatus = storeHolder.snapshot(key);
        // With no snapshot, or one marked unavailable, the status points to manual entry;
        // otherwise it states the count, so 42 cached locations give "42 cached locations ·
        // available offline."
        String statusInitial = (snapshotForStatus == null || !snapshotForStatus.available)
                ? "No cached locations yet · manual entry is available."
                : snapshotForStatus.count + " cached locations · available offline.";
        TextView statusView = new TextView(activity);
        statusView.setText(statusInitial);
        statusView.setTextColor(settings.textColor);
        TextView status = statusView;
        status.setTextColor(settings.mutedColor);
        panelView.addView(status);
        // Shared by the nearby, search, text and choose listeners as the current list of matching
        // locations.
        final ArrayList candidates = new ArrayList<>();
        Button nearby;
        Button search;
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        nearby = new Button(activity);
        nearby.setText(R.string.nearby_cached);
        // The tag names the nearby button per program; a program other than POTA or SOTA uses its
        // lowercased code, so code "XYZ" gives "xyz-nearby-locations".
        nearby.setTag(ProgramId.POTA.equals(key) ? "pota-nearby-parks" :
                ProgramId.SOTA.equals(key) ? "sota-nearby-summits" :
                        key.code.toLowerCase(Locale.US) + "-nearby-locations");
        spotTracker.applyButtonStyle(nearby, 2);
        search = new Button(activity);
        search.setText(R.string.search_cache);
        search.setTag(key.code.toLowerCase(Locale.US) + "-search-locations");
        spotTracker.applyButtonStyle(search, 2);
        buttons.addView(nearby, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(search, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        panelView.addView(buttons);
        Button choose = new Button(activity);
        choose.setText(R.string.choose_programs_at_location);
        // Choosing programs needs a location, so the button starts disabled unless a current
        // target was passed in.
        choose.setEnabled(currentTarget != null);
        spotTracker.applyButtonStyle(choose, 2);
        panelView.addView(choose);
        ActivationLogic logic = null;
        // Only POTA gets the reference helper, which writes into the primary field through a
        // ReferenceSetter; for other programs logic stays null and the listeners receive null.
        if (ProgramId.POTA.equals(key)) logic = new ActivationLogic(
                activity,
                settings,
                spotTracker,
                spotPanel,
                new ReferenceSetter(mode, primaryReference)
        );
        if (logic != null) {
            panelView.addView(logic.view);
        }
        this.logic = logic;

        nearby.setOnClickListener(new SearchDialogClickListener(this, key, statusView, target, candidates, primaryReference, choose));
        search.setOnClickListener(new SearchDialogClickListener(this, primaryReference, key, statusView, target, candidates, choose));
        primaryReference.addTextChangedListener(new SearchTextWatcher(logic, key, mode, candidates, target, choose));
        choose.setOnClickListener(new DialogActionListener(this, target, key, candidates, primaryReference, statusView));
        if (currentTarget != null) {
            // With a starting target, the reporter fills in the field, candidates, status and
            // choose button from it.
            reporter.loadInitial(currentTarget, key, target, candidates, primaryReference, statusView, choose);
        }

        CheckBox auto = null;
        if (caps.contains(LogFeature.AUTOMATIC_SPOTTING)) {
            auto = new CheckBox(activity);
            auto.setText(activity.getString(R.string.activation_automatic_spotting, label));
            auto.setTextColor(settings.textColor);
            // Automatic spotting starts checked only for POTA, following pota_auto_spot_default,
            // which defaults to true; other programs start unchecked.
            boolean pota = ProgramId.POTA.equals(key)
                    && holder.activity.settings.preferences.getBoolean("pota_auto_spot_default", true);
            auto.setChecked(pota);
            panelView.addView(auto);
        } else if (caps.contains(LogFeature.MANUAL_SPOTTING)) {
            String text = label.concat(" spotting is manual; BelleTo will keep logging available offline.");
            TextView textView = new TextView(activity);
            textView.setText(text);
            textView.setTextColor(settings.textColor);
            int color = settings.noteColor;
            textView.setTextColor(color);
            panelView.addView(textView);
        }
        CheckBox adifComment = null;
        if (ProgramId.POTA.equals(key)) {
            adifComment = new CheckBox(activity);
            adifComment.setTag("pota-adif-comment");
            adifComment.setText(R.string.pota_adif_comment);
            adifComment.setTextColor(settings.textColor);
            // The ADIF comment option exists only for POTA and starts from
            // pota_adif_comment_default, which defaults to false.
            adifComment.setChecked(
                    holder.activity.settings.preferences
                            .getBoolean("pota_adif_comment_default", false));
            panelView.addView(adifComment);
        }
        AppSupport signalToggle = new AppSupport(activity, settings, activationSession, spotTracker);
        panelView.addView((CheckBox) signalToggle.primary);
        ActivationHelper programController = programRepository.settingsFor(key);
        ClockHost rtToggle = new ClockHost(activity, settings, programController);
        panelView.addView((LinearLayout) rtToggle.first);
        // Every CheckBox placed directly in the panel, including the signal toggle added above,
        // gets a 48 dp minimum height; check boxes nested inside other layouts are not reached.
        for (int allRows = 0; allRows < panelView.getChildCount(); allRows++) {
            View child = panelView.getChildAt(allRows);
            if (child instanceof CheckBox) {
                child.setMinimumHeight(theme.dp(48));
            }
        }
        ScrollPanel dialogView = panel.wrapInScroll(
                150,
                panelView);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.start_activation, label))
                .setView(dialogView)
                .setPositiveButton(R.string.action_start, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        // Starts true and is shared by the start binder and the cancel task, so both see one flag
        // for this start attempt.
        AtomicBoolean starting = new AtomicBoolean(true);
        // Gathers everything the start button needs to read the form and begin the activation: the
        // inputs, options, dialog, container, callbacks and program settings.
        ButtonBinder startAction
                = new ButtonBinder(
                this,
                mode,
                primaryReference,
                candidates,
                logic,
                auto,
                adifComment,
                starting,
                panelContainer,
                dialog,
                onActivationStarted,
                signalToggle,
                key,
                rtToggle,
                programController);
        CallbackTask cancelCurrentStart
                = new CallbackTask(
                this,
                starting,
                logic,
                dialog,
                2);
        // Embedded in a panel: the form is shown inline with its own start button instead of a dialog.
        if (panelContainer != null) {
            // Inline forms have no dismiss listener, so the cancel task is parked in pendingCancel
            // for dismissDialogs to run. activeDialog stays null in this mode. Like the dialog's
            // show, the form holds GNSS while it is open, so a fix reaches its nearby lookup.
            pendingCancel = cancelCurrentStart;
            spotTracker.prepareInline();
            spotTracker.acquireLock();
            panelContainer.addView(dialogView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            Button start = new Button(activity);
            start.setText(R.string.action_start);
            spotTracker.applyButtonStyle(start, 1);
            startAction.accept(start);
            panelContainer.addView(start);
            return;
        }
        // In dialog mode the start button is bound through the show listener once the dialog
        // appears, and any dismissal runs the cancel task.
        dialog.setOnShowListener(new DialogShowListener(this, dialog, panel, startAction, 1));
        dialog.setOnDismissListener(new DismissActionListener(cancelCurrentStart));
        dialog.show();
        // Recorded only after show, so dismissDialogs can take the dialog down later.
        activeDialog = dialog;
        spotTracker.styleDialog(dialog);
        // Passes 680 (640 plus 40) to resizeDialog.
        int width = 640;
        width += 40;
        panel.resizeDialog(dialog, width);
    }

    /** Takes down what is shown now; the controller stays usable until close(). */
    public void shutdown() {
        dismissDialogs();
    }

    public void dismissDialogs() {
        // The field is cleared before the task runs, so a nested call during the task finds
        // nothing left to run.
        CallbackTask pending = pendingCancel;
        pendingCancel = null;
        if (pending != null) pending.run();
        // A search result that arrives after the form is gone adds nothing to it.
        ActivationLogic shownLogic = logic;
        logic = null;
        if (shownLogic != null) shownLogic.paused = true;
        cacheHolder.close();
        spotPanel.dismissActivation();
        Dialog active = activeDialog;
        // Cleared before dismiss, so the controller no longer points at the dialog even if dismiss
        // throws; runtime and linkage errors from dismiss are swallowed so teardown still
        // finishes.
        activeDialog = null;
        if (active != null) {
            try {
                active.dismiss();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
