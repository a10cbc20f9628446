/*
 * Builds the activation screen and the workspace that hosts it, then tears both down. The class
 * has two modes. The eight-argument constructor makes a mode-0 dialog controller. Its
 * buildActivationDialog lays out either the running activation (progress per program, readiness,
 * spotting, upload choices, log and end buttons) or the start choices, and then shows that layout
 * as a dialog or adds it to a caller's layout. The catalog constructor makes a mode-1 workspace
 * controller: it creates a location map, a decode queue, a mode-0 controller and an
 * ActivationDialogController2 host, and wires them into a QsoActionPanel. In mode 1, showWorkspace
 * swaps the activation workspace in, and close shuts the parts down in a fixed order.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Every public field is final except closed, dialog and onDone, which close() and
 * buildActivationDialog() reassign, and cleanup, which the queue panel hands off.
 */
public final class ActivationDialogController implements AutoCloseable {
  // One class serves two modes: mode 0 is the activity dialog itself, mode 1 the
  // workspace controller that owns a mode-0 dialog. The untyped fields hold
  // different objects depending on the mode.
  public boolean closed;
  /**
   * 0 or 1, fixed by whichever constructor ran; close() and the meaning of every untyped field
   * depend on it.
   */
  public final int mode;
  public final Activity activity;
  /**
   * Mode 1 stores the UiPoster here and mode 0 the ThemeColors; buildActivationDialog,
   * createTextView and createPaddedLayout cast it to ThemeColors, so they only work on a mode-0
   * instance.
   */
  public final Object theme;
  public final AppSupport session;
  /**
   * The same object as session in mode 1. In mode 0 it may differ; buildActivationDialog takes its
   * lock and styles every button through it.
   */
  public final AppSupport sessionAlt;
  /**
   * Mode 1 holds the CatalogSession, mode 0 the ActivityBinding that buildActivationDialog hands
   * to QsoCompletionController.
   */
  public final Object binding;
  /**
   * Mode 1 holds the catalog's resolver, later cast to LocationIndex for the host. Mode 0 holds a
   * TaskSupplier, and a null from its get() selects the no-GNSS-fix message.
   */
  public final Object defaultLocationProvider;
  /**
   * Mode 1 holds the ActivationLocationMap, mode 0 the first CachedLocationsConsumer.
   */
  public final Object locationHandler;
  /**
   * Mode 1 holds the owned mode-0 controller, mode 0 the second (manual) CachedLocationsConsumer.
   */
  public final Object companion;
  /**
   * Mode 1 holds the ActivationDialogController2 host. Mode 0 holds the AlertDialog last shown, or
   * null once closed or when the layout was added to a caller's layout.
   */
  public Object dialog;
  /**
   * Mode 1 holds the QsoActionPanel. Mode 0 holds the TaskRunnable2 cancel action stored by an
   * embedded build, which close() or showWorkspace runs once.
   */
  public Object onDone;
  /** Work left over from the queue list this controller shows; the next refresh or dispose runs it once. */
  public Object cleanup;

  /**
   * Workspace (mode 1) constructor: builds every collaborator here, so the parts share one session
   * and scheduler and live exactly as long as this controller.
   */
  public ActivationDialogController(Activity activity, ThemeColors settings, AppSupport session, UiPoster scheduler, CatalogSession catalog, HistoryImporter historyImporter, ActivityBinding binding) {
    this.mode = 1;
    // A null catalog is rejected before any field is set, because the registry and resolver below
    // are read from it.
    if (catalog == null) {
      RemoteDataLoader.throwIllegalMessage("Activity UI requires the activation catalog.");
      throw null;
    }
    this.activity = activity;
    this.session = session;
    sessionAlt = session;
    theme = scheduler;
    this.binding = catalog;
    IgnoreMap callsigns = catalog.registry;
    defaultLocationProvider = catalog.resolver;
    // The map gets two separate DialogController instances over the same session.
    var map = new ActivationLocationMap(activity, settings, new DialogController(session), new DialogController(session), historyImporter);
    locationHandler = map;
    var cache = new DecodeQueue(activity, settings, session, session, scheduler, defaultLocationProvider, catalog, 1);
    // The inner mode-0 controller receives two consumers that point back at this controller
    // (variants 0 and 1), so its location results come back through the workspace.
    var inner = new ActivationDialogController(activity, settings, session, session, binding, new TaskSupplier(0, session), new CachedLocationsConsumer(this, 0), new CachedLocationsConsumer(this, 1));
    companion = inner;
    // The host shares the map and decode queue, and gets a DispatchRunnable4 tied to the inner
    // controller.
    var host = new ActivationDialogController2(activity, settings, session, session, binding, scheduler, callsigns, (LocationIndex) defaultLocationProvider, map, cache, new TaskSupplier(0, session), new DispatchRunnable4(6, inner));
    dialog = host;
    onDone = new QsoActionPanel(activity, session, inner, host, map);
  }

  @Override
  public void close() {
    // Mode 0 dismisses its own dialog; mode 1 dismisses the inner controller's dialog and shuts
    // down everything the workspace constructor created.
    switch (mode) {
      case 0: {
        // Run the queued completion before dismissing the dialog.
        var pending = (TaskRunnable2) onDone;
        // Cleared before running, so a second close, or one reached from inside the action, cannot
        // run it again. It still runs if closed was already set.
        onDone = null;
        if (pending != null) pending.run();
        if (!closed) {
          closed = true;
          var shown = (AlertDialog) dialog;
          dialog = null;
          if (shown != null && shown.isShowing()) {
            shown.dismiss();
          }
        }
        return;
      }
      default: {
        var map = (ActivationLocationMap) locationHandler;
        var host = (ActivationDialogController2) dialog;
        var inner = (ActivationDialogController) companion;
        // The closed flag makes repeated calls no-ops, so each part is disposed or closed at most
        // once.
        if (!closed) {
          closed = true;
          ((QsoActionPanel) onDone).dispose();
          var shown = (AlertDialog) inner.dialog;
          inner.dialog = null;
          if (shown != null && shown.isShowing()) {
            shown.dismiss();
          }
          // Host and map are shut down before the inner controller is closed; the inner close()
          // also runs any cancel action it still holds.
          host.shutdown();
          map.shutdown();
          inner.close();
          host.close();
          map.close();
        }
        return;
      }
    }
  }

  /**
   * Only meaningful on a mode-0 instance. With a non-null dialogsRoot the layout is added there
   * and null is returned; otherwise a dialog is shown and returned, which may also be null.
   */
  public AlertDialog buildActivationDialog(LinearLayout dialogsRoot) {
    var background = (ThemeColors) theme;
    // Returns null without building anything once this controller is closed or the activity is
    // going away.
    if (closed || activity.isFinishing() || activity.isDestroyed()) {
      return null;
    }
    var glueLayer = session;
    var bridge = (MainActivityBridge) glueLayer.primary;
    var activityBinding = (ActivityBinding) glueLayer.secondary;
    var record = activityBinding.getActivation();
    var activityReference = record.isActive();
    var references = record.references;
    var workspaceLevel = record.id;
    var registrySnapshot = record.program;
    // True only when no activation is running; the cancel action receives it.
    var catalogLayer = !activityReference;
    var secondarySessionNow = sessionAlt;
    // The lock is taken only in the inactive branch; the same condition later decides whether a
    // failed dialog runs the cancel action at once.
    if (!activityReference) {
      secondarySessionNow.acquireLock();
    }
    // The arrays let listeners, created before the dialog exists, see the dialog and flag that are
    // filled in later.
    var written = new AlertDialog[1];
    var restartInsteadOfExit = new boolean[1];
    var root = createPaddedLayout(12, 8);
    var title = createTextView(activityBinding.getTitle());
    title.setTextSize(18f);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setSingleLine(true);
    root.addView(title);
    if (record.isActive()) {
      var value = activityBinding.activationContacts(record);
      // The contact count picks the plural form and also fills the format argument, after the
      // short start time.
      var phrase = activity.getResources().getQuantityString(R.plurals.activation_started_qsos, value.size(), DateFormatters.formatShort(record.startedAtMillis), value.size());
      root.addView(createTextView(phrase));
      // The insertion-ordered set puts the primary program first and lists each program once.
      // Example: primary POTA with references on POTA and WWFF yields POTA, WWFF.
      Set<ProgramId> liveProgramIds = new LinkedHashSet<>();
      liveProgramIds.add(registrySnapshot);
      for (ActivationReference localReference : (List<ActivationReference>) references) {
        liveProgramIds.add(localReference.program);
      }
      for (var programId : liveProgramIds) {
        ActivityProgress snapshot;
        // Only the primary program uses the binding's stored progress; the others are rebuilt from
        // the contacts, with the bridge's clock time formatted by the compact date formatter.
        if (programId.equals(registrySnapshot)) {
          snapshot = activityBinding.getProgress();
        } else {
          snapshot = ActivityProgress.build(programId, value, DateUtils.format(DateUtils.compactDateFormatter, bridge.getClockMillis())).withContacts(value);
        }
        var row = createTextView(snapshot.getActivityLabel() + " · " + snapshot.describe(activityBinding.getDisplayOptions()));
        row.setTextColor(snapshot.isQualified() ? background.green : background.orange);
        root.addView(row);
      }
      var exchange = activityBinding.getReadiness();
      var readiness = createTextView(exchange.readinessMessage());
      // Any entry in exchange.settings gives the danger color. Otherwise entries in
      // exchange.session give orange, and both lists empty gives green.
      readiness.setTextColor(((List) exchange.settings).isEmpty() ? ((List) exchange.session).isEmpty() ? background.green : background.orange : background.danger);
      root.addView(readiness);
      var headerSnapshot = new ClockHost(activity, background, glueLayer, secondarySessionNow, 2);
      var spotActivity = (Activity) headerSnapshot.activity;
      var spotTheme = (ThemeColors) headerSnapshot.theme;
      Set<ProgramId> spotProgramIds = new LinkedHashSet<>();
      spotProgramIds.add(registrySnapshot);
      for (ActivationReference localReference : (List<ActivationReference>) references) {
        spotProgramIds.add(localReference.program);
      }
      for (var programId : spotProgramIds) {
        var spotSession = (AppSupport) headerSnapshot.session;
        var spotSessionAlt = (AppSupport) headerSnapshot.sessionAlt;
        if (ActivationPrograms.supportsSpotting(programId)) {
          var pota = ProgramId.POTA;
          // Automatic spotting is offered only when POTA is the primary program and the spotter
          // reports a status; any other case falls through to a manual row.
          if (pota.equals(programId) && programId.equals(registrySnapshot)) {
            var spotBridge = (MainActivityBridge) spotSession.primary;
            var spotter = spotBridge.activity.potaSpotter;
            if ((spotter == null ? null : spotter.client.spotStatus()) != null) {
              var currentSpotter = spotBridge.activity.potaSpotter;
              var status = currentSpotter == null ? null : currentSpotter.client.spotStatus();
              var statusText = status.statusText;
              boolean ready = status.ready;
              boolean enabled = status.autoSpotEnabled;
              String statusMessage = spotActivity.getString(R.string.pota_automatic_spot_status, statusText);
              TextView statusView = new TextView(spotActivity);
              statusView.setText(statusMessage);
              statusView.setTextColor(spotTheme.primaryText);
              // This color replaces the primary text color set just above: green when enabled and
              // ready, orange when enabled but not ready, secondary text when auto-spotting is
              // off.
              statusView.setTextColor(enabled ? ready ? spotTheme.green : spotTheme.orange : spotTheme.secondaryText);
              root.addView(statusView);
              Button spotButton = new Button(spotActivity);
              spotButton.setText((int) R.string.spot_now);
              // Spot now is clickable only when auto-spotting is both enabled and ready.
              spotButton.setEnabled(enabled && ready);
              spotButton.setOnClickListener(new ClickDispatcher2(1, headerSnapshot));
              spotSessionAlt.applyButtonStyle(spotButton, 2);
              root.addView(spotButton);
              // Skips the manual row, so the primary POTA program never shows both kinds of
              // spotting.
              continue;
            }
          }
          if (programId != null) {
            ActivityMode spotMode = ActivationPrograms.requireByProgram(programId);
            ProgramId spotProgram = spotMode.program;
            // A POTA program that is only a reference gets the note that automatic spotting needs
            // POTA as primary.
            String manualText = new StringBuilder(spotMode.label).append(" spotting \u00b7 manual submission")
                .append(pota.equals(programId) && !programId.equals(registrySnapshot) ? " (automatic spotting requires POTA as primary)" : "")
                .toString();
            TextView manualView = new TextView(spotActivity);
            manualView.setText(manualText);
            manualView.setTextColor(spotTheme.primaryText);
            manualView.setTextColor(spotTheme.orange);
            root.addView(manualView);
            Button manualButton = new Button(spotActivity);
            // SOTA, WWFF and WWBOTA get their own manual-spot labels; any other program falls back
            // to the generic spot-now label.
            manualButton.setText(ProgramId.SOTA.equals(spotProgram) ? R.string.open_sotawatch_manual_spot
                : ProgramId.WWFF.equals(spotProgram) ? R.string.open_wwff_manual_spot
                : ProgramId.WWBOTA.equals(spotProgram) ? R.string.open_wwbota_manual_spot : R.string.spot_now);
            var iconRes = Clock.iconFor(spotMode);
            if (iconRes != 0) {
              manualButton.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
            }
            manualButton.setCompoundDrawablePadding(DisplayUtils.dpToPx(spotActivity, 7));
            // Lowercases the program code with a fixed locale, so a code of ABC always tracks as
            // abc-manual-spot.
            String trackingKey = spotProgram.code.toLowerCase(Locale.US) + "-manual-spot";
            var spotAction = new DispatchTask(1, (MainActivityBridge) spotSessionAlt.primary, spotMode);
            var tracker = (ClockHost) ((MainActivityBridge) spotSessionAlt.primary).activity.ui.clickTracker;
            manualButton.setOnClickListener(new ActionClickListener(tracker, spotAction, trackingKey, 11));
            spotSessionAlt.applyButtonStyle(manualButton, 2);
            root.addView(manualButton);
          }
        }
      }
      var toggle = new AppSupport(activity, background, glueLayer, secondarySessionNow);
      var checkView = (CheckBox) toggle.primary;
      checkView.setOnClickListener(new ClickDispatcher2(4, toggle));
      root.addView(checkView);
      // Upload checkboxes stay editable only while there are no local contacts; the note text
      // explains which state applies.
      var noLocalContacts = value.isEmpty();
      var primary = new QsoCompletionController(activity, background, (ActivityBinding) binding, secondarySessionNow, record, noLocalContacts);
      LinearLayout uploads = new LinearLayout(activity);
      uploads.setOrientation(LinearLayout.VERTICAL);
      uploads.addView((CheckBox) primary.qrzCheckbox);
      uploads.addView((CheckBox) primary.clublogCheckbox);
      uploads.addView((CheckBox) primary.lotwCheckbox);
      TextView uploadNote = new TextView(activity);
      uploadNote.setText(noLocalContacts
          ? "Upload choices lock after the first local QSO. Set up each destination under Integrations before selecting it."
          : "Upload choices are locked after the first local QSO.");
      uploadNote.setTextColor(background.secondaryText);
      uploads.addView(uploadNote);
      root.addView(uploads);
      Button logButton = new Button(activity);
      logButton.setText((int) R.string.workspace_activation_log);
      logButton.setTag("activity-view-log");
      logButton.setOnClickListener(new ActionClickListener6(1, this, record));
      secondarySessionNow.applyButtonStyle(logButton, 2);
      root.addView(logButton);
      Button endButton = new Button(activity);
      // Falls back to the word Activation when the primary program has no registered mode.
      var activeMode = ActivationPrograms.findByKey(registrySnapshot);
      var label = activeMode == null ? "Activation" : activeMode.label;
      endButton.setText((activity.getString(R.string.end_activation, label)));
      endButton.setOnClickListener(new ActivationDialogClickListener(this, written, 0));
      secondarySessionNow.applyButtonStyle(endButton, 3);
      root.addView(endButton);
    } else {
      // The wording depends on whether the location supplier has a value; a null value means no
      // GNSS fix for the nearby map.
      TextView message = createTextView(((TaskSupplier) defaultLocationProvider).get() == null
          ? "Normal keeps one continuous log. A GNSS fix is required for the nearby location map; select an activation program to search its cache or enter a reference manually."
          : "Normal keeps one continuous log. Open the nearby map or select an activation program to search its cache or enter a reference.");
      message.setTextColor(background.secondaryText);
      root.addView(message);
      Button findButton = new Button(activity);
      findButton.setText((int) R.string.find_activation_location);
      findButton.setTag("activity-find-location");
      findButton.setOnClickListener(new ActivationDialogClickListener(this, written, 1));
      secondarySessionNow.applyButtonStyle(findButton, 1);
      root.addView(findButton);
      // One start button per registered program, each tagged with its lowercased program code.
      for (ActivityMode programId3 : ActivationPrograms.PROGRAMS) {
        Button startButton = new Button(activity);
        startButton.setText(activity.getString(R.string.start_activation, programId3.label));
        String programKey = programId3.program.code.toLowerCase(Locale.US);
        startButton.setTag("activity-start-" + programKey);
        var iconRes = Clock.iconFor(programId3);
        if (iconRes != 0) {
          startButton.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        startButton.setCompoundDrawablePadding(DisplayUtils.dpToPx(activity, 8));
        startButton.setOnClickListener(new ActionClickListener(this, written, programId3, 0));
        secondarySessionNow.applyButtonStyle(startButton, 1);
        root.addView(startButton);
      }
    }
    // Contacts left unfinished by other activations are filtered from a store snapshot using this
    // record's id; the review button appears only when at least one remains.
    var unfinishedEntries = AdifLotwUtils.filterSuspendedJobs(bridge.activity.qsoRecordStore.snapshot(), workspaceLevel);
    var remaining = unfinishedEntries.size();
    if (remaining != 0) {
      var unfinishedButton = new Button(activity);
      unfinishedButton.setText(activity.getResources().getQuantityString(R.plurals.other_activation_unfinished_contacts, remaining, remaining));
      unfinishedButton.setTag("activity-review-older-unfinished");
      unfinishedButton.setOnClickListener(new ClickDispatcher2(2, secondarySessionNow));
      secondarySessionNow.applyButtonStyle(unfinishedButton, 2);
      root.addView(unfinishedButton);
    }
    var cancelAction = new TaskRunnable2(this, written, catalogLayer, restartInsteadOfExit, 0);
    // Embedded use: the cancel action is stored in onDone instead of being attached to a dialog,
    // so close() or showWorkspace must run it.
    if (dialogsRoot != null) {
      dialogsRoot.addView(root);
      onDone = cancelAction;
      return null;
    }
    var dialogBridge = (MainActivityBridge) ((DialogHost) ((MainActivityBridge) secondarySessionNow.primary).activity.ui.dialogHost).bridge;
    var container = dialogBridge.activity.views.dialogHost;
    var created = container.showDialogWithLayout("Activity", null, root, null, cancelAction, false, false, null);
    written[0] = created;
    dialog = created;
    // When no dialog could be shown in the inactive case, nothing would ever run the cancel
    // action, so it runs here right away.
    if (created == null && !activityReference) {
      cancelAction.run();
    }
    return written[0];
  }

  public TextView createTextView(String text) {
    var textView = new TextView(activity);
    // A null text becomes an empty string.
    textView.setText(text == null ? "" : text);
    textView.setTextColor(((ThemeColors) theme).primaryText);
    return textView;
  }

  /**
   * Call on a mode-1 controller. With an embedding container, the workspace replaces the panel's
   * content below a return button; without one, the host shows the activation by itself.
   */
  public void showWorkspace(ProgramId program, ActivationRecord record) {
    var panel = (QsoActionPanel) onDone;
    if (panel.helper != null) {
      var inner = (ActivationDialogController) panel.queueButton;
      // Any cancel action the inner dialog stored for an embedded build runs once before its
      // content is replaced.
      var pending = (TaskRunnable2) inner.onDone;
      inner.onDone = null;
      if (pending != null) {
        pending.run();
      }
      panel.callsignStore = null;
      var activity = (Activity) panel.controller;
      var root = new LinearLayout(activity);
      root.setOrientation(LinearLayout.VERTICAL);
      var back = new Button(activity);
      back.setText((int) R.string.workspace_return_to_activation);
      back.setTag("workspace-return");
      new ThemedWidgetStyler(ThemeColors.forContext(activity), activity.getResources().getDisplayMetrics().density).styleButton(back, 2);
      back.setOnClickListener(new ClickDispatcher2(3, panel));
      root.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      var host = (ActivationDialogController2) panel.hunterButton;
      var onReturn = new DispatchRunnable4(3, panel);
      var workspace = new LinearLayout(host.activity);
      workspace.setOrientation(LinearLayout.VERTICAL);
      host.showActivation(program, record, workspace, onReturn);
      // A height of zero with weight 1 makes the workspace take all space left below the back
      // button.
      root.addView(workspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
      var container = (FrameLayout) panel.helper;
      // The container is read again; if it is null by now, the built views are dropped unattached.
      if (container == null) {
        return;
      }
      container.removeAllViews();
      ((FrameLayout) panel.helper).addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      ((ActivationDialogController2) this.dialog).showActivation(program, record, null, null);
    }
  }

  /**
   * The first value pads left and right, the second top and bottom, each converted by
   * DisplayUtils.dpToPx; createPaddedLayout(12, 8) gives 12 on the sides and 8 above and below.
   */
  public LinearLayout createPaddedLayout(int paddingDp, int paddingTopDp) {
    LinearLayout layout = new LinearLayout(this.activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(DisplayUtils.dpToPx(this.activity, paddingDp), DisplayUtils.dpToPx(this.activity, paddingTopDp), DisplayUtils.dpToPx(this.activity, paddingDp), DisplayUtils.dpToPx(this.activity, paddingTopDp));
    layout.setBackgroundColor(((ThemeColors) this.theme).surfaceAlt);
    return layout;
  }

  /**
   * Dialog (mode 0) constructor: stores its collaborators only, with no catalog check, and leaves
   * dialog and onDone null until a build.
   */
  public ActivationDialogController(Activity activity, ThemeColors theme, AppSupport session, AppSupport sessionAlt, ActivityBinding binding, TaskSupplier locationSupplier, CachedLocationsConsumer cachedLocationsConsumer, CachedLocationsConsumer manualLocationConsumer) {
    mode = 0;
    this.activity = activity;
    this.theme = theme;
    this.session = session;
    this.sessionAlt = sessionAlt;
    this.binding = binding;
    this.defaultLocationProvider = locationSupplier;
    this.locationHandler = cachedLocationsConsumer;
    this.companion = manualLocationConsumer;
  }
}
