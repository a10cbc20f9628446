/*
 * Serves as the click listener for many unrelated views: the action code fixed at construction
 * selects one branch of a switch, and target is cast to the type that branch works on. Branches
 * center the map, request a spot, show tables, help and confirmations, toggle panels, save a
 * logbook edit, open a location search dialog, start an FT8 decode alignment or an SWR sweep, and
 * run the global Stop sequence. The dispatcher holds no state beyond its two fields. Every branch
 * reads and changes objects reached from its target, and a target of the wrong type fails with
 * ClassCastException only when clicked.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class ClickDispatcher2 implements View.OnClickListener {
        /**
         * Codes 0 through 23 each have a branch; any other value, negative or larger, runs the
         * Stop sequence in the default branch.
         */
        public final int action;
        public final Object target;

        public ClickDispatcher2(int action, Object target) {
            this.action = action;
            this.target = target;
        }

        /** A worker thread that was never started, or has ended, is not alive. */
        private static boolean isAlive(Thread thread) {
            // Used only in the Stop summary, where a missing worker thread reports false instead
            // of failing.
            return thread != null && thread.isAlive();
        }

        @Override
        public final void onClick(View view) {
            switch (action) {
                case 0: {
                    // Map recentering: the camera moves to the position held in myLocation.
                    final MapView mapPanel = (MapView) target;
                    // Clicks are ignored once the map has been released.
                    if (!mapPanel.closed) {
                        final MapCamera canvas = mapPanel.viewport;
                        final GeoPoint point = mapPanel.myLocation;
                        // A missing position or a NaN or infinite coordinate leaves the view where
                        // it is. Otherwise only latitude and longitude change, and the current
                        // zoom is kept.
                        if (point != null && Double.isFinite(point.latitude) && Double.isFinite(point.longitude)) {
                            canvas.setState(point.latitude, point.longitude, canvas.zoom, true);
                            // Renderers are resynced and viewport listeners told only after the
                            // camera state has changed.
                            mapPanel.syncRenderers();
                            mapPanel.notifyViewportChanged();
                        }
                    }
                    break;
                }
                case 1: {
                    final ClockHost host = (ClockHost) target;
                    final AppSupport support = (AppSupport) host.owner;
                    final MainActivityBridge bridge = (MainActivityBridge) support.primary;
                    final PotaSpotter spotter = bridge.activity.potaSpotter;
                    if (spotter != null) {
                        // The spot's fields are read only when a spotter exists: the active
                        // activation, the station callsign, the dial frequency in hertz and the
                        // current mode's label.
                        final Activation activation = ((ActivityBinding) support.secondary).activeActivation();
                        final String callsign = bridge.activity.stationProfile.callsign();
                        final long frequency = bridge.dialFrequencyHz();
                        final String mode = bridge.getCurrentMode().label;
                        final PotaAutoSpotter client = spotter.client;
                        // Clears the client's next-attempt and last-success times and its retry
                        // flag under the client's lock before sending. This way a manual spot
                        // request starts from a fresh client state.
                        synchronized (client) {
                            client.nextAttemptMs = 0L;
                            client.lastSuccessMs = 0L;
                            client.retryPending = false;
                        }
                        // buildSpot assembles the spot from those four values, and maybePostSpot
                        // receives it after the client's timing state has been cleared.
                        client.maybePostSpot(PotaSpotter.buildSpot(activation, callsign, frequency, mode));
                    }
                    // The confirmation toast appears even when no spotter exists and nothing was
                    // sent.
                    Toast.makeText((Activity) host.activity, R.string.pota_spot_requested, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 2: {
                    final AppSupport app = (AppSupport) target;
                    final MainActivityBridge bridge = (MainActivityBridge) app.primary;
                    final ActivityBinding progress = (ActivityBinding) app.secondary;
                    final MainActivity activity = bridge.activity;
                    final DiagnosticMenu menu = activity.ui.diagnosticMenu;
                    // The table lists the jobs that filterSuspendedJobs keeps from a snapshot of
                    // the QSO record store, matched against the active activation's callsign.
                    final List pending = AdifLotwUtils.filterSuspendedJobs(
                        activity.qsoRecordStore.snapshot(),
                        progress.activeActivation().callsign
                    );
                    // While the previous table dialog is still showing, a click does nothing;
                    // otherwise the new dialog replaces the stored one.
                    if (!DiagnosticMenu.isDialogShowing((AlertDialog) menu.dialog)) {
                        menu.dialog = menu.showPagedDialog(
                            R.string.qso_state_table,
                            pending,
                            new NetworkGateway(9),
                            false,
                            new HeardListFormatter(menu, 2)
                        );
                    }
                    break;
                }
                case 3: {
                    final QsoActionPanel q = (QsoActionPanel) target;
                    final ActivationDialogController2 controller = (ActivationDialogController2) q.hunterButton;
                    // Acts only when a dialog is pending. The callsign store is cleared before the
                    // queue list is drawn again.
                    if (controller.pendingCancel != null) {
                        controller.dismissDialogs();
                        q.callsignStore = null;
                        q.refreshQueueList();
                    }
                    break;
                }
                case 4: {
                    final AppSupport support = (AppSupport) target;
                    // A tap on the final-73 box saves its new state at once; the box itself stands
                    // in for the button that saveFinal73 disables while the save runs.
                    final CheckBox finalBox = (CheckBox) support.primary;
                    // NoOpRunnable means no extra work follows the save.
                    support.saveFinal73(finalBox, new NoOpRunnable());
                    break;
                }
                case 5: {
                    final ClockAuthorityPanel clock = (ClockAuthorityPanel) target;
                    // The decode alignment is the clock controller's (the panel's Set UTC button
                    // reads the same one).
                    final ClockController alignment = clock.dimens.activity.clockHolder.service;
                    final ClockSource authority = (ClockSource) alignment.clock.currentFix().authority;
                    final StartResult result;
                    // Three checks run in order, and the first that fails gives the message. The
                    // clock authority must be MANUAL or MANUAL_DECODE, the receive-audio path must
                    // exist, and no alignment may be running or have a staged consensus.
                    if (authority != ClockSource.MANUAL && authority != ClockSource.MANUAL_DECODE) {
                        result = new StartResult("FT8 Decode Alignment refines a manually established UTC anchor. Enter UTC manually after automatic authorities are unavailable.",
                                false);
                    } else if (!alignment.statusSink.hasRxPath()) {
                        result = new StartResult("FT8 Decode Alignment requires an attached radio with a validated receive-audio path.",
                                false);
                    } else if (!alignment.alignmentRunning && alignment.stagedConsensus == null) {
                        // Each start takes the next value of the atomic generation counter and
                        // hands it to the task, with the running flag and status already set.
                        final long generation = alignment.generation.incrementAndGet();
                        alignment.alignmentRunning = true;
                        alignment.alignmentStatus = "Analyzing the most recent three FT8 periods";
                        // The task captures its own fresh window by time, so no receive buffer is
                        // cleared first.
                        final BackgroundTask2 task = new BackgroundTask2(alignment, generation, 1);
                        // When the scoped task pool refuses the task, the running flag and status
                        // are rolled back so a later click can start again.
                        if (!((ActivityBinding) alignment.statusSink.target).bridge.activity.scopedTasks.submit(task, "decode-sync")) {
                            alignment.alignmentRunning = false;
                            alignment.alignmentStatus = "";
                            result = new StartResult("FT8 Decode Alignment could not start because background work is stopping.",
                                    false);
                        } else {
                            // An empty message with ok set to true marks a successful start.
                            result = new StartResult("", true);
                        }
                    } else {
                        result = new StartResult("FT8 Decode Alignment is already in progress.", false);
                    }
                    // Failures show their message as a long toast. A start refreshes the panel
                    // first and then shows the started toast.
                    if (!result.ok) {
                        Toast.makeText(clock.activity, result.message, Toast.LENGTH_LONG).show();
                    } else {
                        clock.refreshIfVisible();
                        Toast.makeText(clock.activity, R.string.decode_sync_started, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 6: {
                    // The decode list's row controller: its activity and the screen state whose
                    // binding shows the help.
                    final RadioOperatingController rows = (RadioOperatingController) target;
                    final Context context = (Activity) rows.first;
                    final String title = context.getString(R.string.operator_decode_help_title);
                    final String message = context.getString(R.string.operator_decode_help);
                    ((ScreenState) rows.fourth).host.showInfo(title, message);
                    break;
                }
                case 7:
                    ((TaskRunnable4) target).run();
                    break;
                case 8: {
                    final LinearLayout linearLayout = (LinearLayout) target;
                    // Flips between VISIBLE and GONE; a layout that was INVISIBLE counts as not
                    // visible and becomes VISIBLE.
                    linearLayout.setVisibility(
                        linearLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE
                    );
                    break;
                }
                case 9:
                    ((ActionPanel) target).performAction();
                    break;
                case 10: {
                    final InputLocker editor = (InputLocker) target;
                    final AtomicReference saveToken = editor.pending;
                    final AlertDialog dialog = editor.dialog;
                    // Acts only while the editor is open, no save holds the token slot and the
                    // dialog is showing, so repeated taps during a save are ignored.
                    if (!editor.closed.get() && saveToken.get() == null && dialog.isShowing()) {
                        final QsoRecord2 entry;
                        try {
                            // session.get builds the edited record. An IllegalArgumentException is
                            // shown as an error on the positive button and as the dialog message,
                            // and returning leaves the slot empty so the operator can correct the
                            // entry and try again.
                            entry = (QsoRecord2) editor.session.get();
                        } catch (IllegalArgumentException e) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setError(e.getMessage());
                            dialog.setMessage(e.getMessage());
                            return;
                        }
                        // A fresh token marks this save. compareAndSet claims the empty slot; if
                        // another token got there first, the loop condition fails and the click
                        // ends without saving.
                        final Object token = new Object();
                        do {
                            if (saveToken.compareAndSet(null, token)) {
                                // Before the save starts, the positive button is cleared of
                                // errors, disabled and relabeled. The message shows the pending
                                // text, the inputs are locked and the negative button becomes
                                // Close.
                                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                button.setError(null);
                                button.setEnabled(false);
                                button.setText(R.string.logbook_edit_saving);
                                dialog.setMessage(editor.activity.getString(R.string.logbook_edit_save_pending));
                                editor.disableInputs(editor.container);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.action_close);
                                try {
                                    // The completion consumer gets the same token that the slot
                                    // holds.
                                    editor.config.editQso(entry, new ActionConsumer(21, editor, token));
                                } catch (RuntimeException | LinkageError e) {
                                    // A failure thrown by editQso itself is turned into an EditAck
                                    // and posted under the same token, so it reaches the UI thread
                                    // the way a reported result does.
                                    editor.postOnUiThread(token, EditAck.fromError(e));
                                }
                                return;
                            }
                        } while (saveToken.get() == null);
                    }
                    break;
                }
                // Cases 11, 16, 17 and 22 all run a plain Runnable target directly on the thread
                // that delivers the click.
                case 11:
                    ((Runnable) target).run();
                    break;
                case 12: {
                    final ConfirmationPanel panel = (ConfirmationPanel) target;
                    // The confirmation shows the panel's own title and message and gets a
                    // ConfirmationAction built on the panel.
                    panel.dialogs.showConfirm(panel.title, panel.message, new ConfirmationAction(panel, 2));
                    break;
                }
                case 13: {
                    final DialogHost host = (DialogHost) target;
                    final AppSupport support = host.support;
                    final Activity activity = host.activity;
                    // No dialog opens while a search is running or the add button is disabled.
                    if (!host.searching && host.addButton.isEnabled()) {
                        final EditText text = new EditText(activity);
                        text.setSingleLine(true);
                        // Single-line text input with the keyboard set to capital letters.
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        text.setHint(R.string.activation_add_pota_search_hint);
                        ((MainActivityBridge) support.primary).activity.views.sessionPanel.styler.styleEditText(text);
                        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.activation_add_pota_location)
                                .setView(text).setPositiveButton(R.string.search_cache, null)
                                .setNeutralButton(R.string.nearby_cached, null)
                                .setNegativeButton(R.string.action_cancel, null).create();
                        // Stored on the host before it is shown, and its dismiss listener is given
                        // this same dialog.
                        host.searchDialog = dialog;
                        dialog.setOnDismissListener(new DismissListener2(host, dialog, 0));
                        dialog.show();
                        support.trackDialog(dialog);
                        // The buttons exist only once the dialog is shown, so their listeners are
                        // attached after show. They replace the builder's null listeners, and
                        // unlike those they do not dismiss the dialog by themselves.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(host, text, dialog, 13));
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener6(host, dialog, 13));
                    }
                    break;
                }
                case 14: {
                    final QsoCardView zl = (QsoCardView) target;
                    // The flag is flipped first, then applyDetailsVisibility shows or hides the
                    // details to match.
                    zl.detailsVisible = !zl.detailsVisible;
                    zl.applyDetailsVisibility();
                    break;
                }
                case 15:
                    ((StatusBarPanel) target).owner.onStatusTapped();
                    break;
                case 16:
                    ((Runnable) target).run();
                    break;
                case 17:
                    ((Runnable) target).run();
                    break;
                case 18: {
                    // The station detail panel; its host is the activity, as the detail dialog
                    // that built this button reads it (StationLongPressListener).
                    final OperatorPanel item = (OperatorPanel) target;
                    final MainActivity activity = (MainActivity) item.host;
                    // The log line carries the raw callsign, before normalization.
                    final String string = "UI|event=TAP|action=retry-qrz|call=" + (String) item.callsign;
                    ((ActivityBinding) activity.services.station).logMessage(string);
                    final String callsign = (String) item.callsign;
                    final QsoLogStore store = activity.qsoLogStore;
                    final String normalized = BelletoUtils.normalizeCallsign(callsign);
                    // A callsign that normalizes to empty, or a missing QRZ panel, skips the
                    // lookup without any message. The results reach the panel as they do for the
                    // lookup the long press started.
                    if (!normalized.isEmpty() && store != null) {
                        final QrzLogbookPanel qrz = (QrzLogbookPanel) store.qrzPanel;
                        if (qrz != null) {
                            qrz.requestLookup(normalized, new ClickCallback(store, normalized));
                        }
                    }
                    break;
                }
                case 19: {
                    final Panel sweepDialog = (Panel) target;
                    final ActivationRequest status = sweepDialog.sweepState.snapshot();
                    // Only two snapshot states act: 4 stops the running sweep and redraws, and 3
                    // tries to start one. Any other state leaves the click without effect, not
                    // even a redraw.
                    if (status.state == 4) {
                        sweepDialog.sweepState.stopSweep("Stopping and restoring the radio\u2026");
                        sweepDialog.refreshUi();
                    } else if (status.state == 3) {
                        final SwrSweepController sweep = sweepDialog.sweepState;
                        // The request the sweep would be checked for now: the current band, mode
                        // and regulatory data, as the check itself was asked for.
                        final SweepRequest profile = sweep.host.buildSweepPlan();
                        String message;
                        boolean started = false;
                        // The start is checked and carried out while holding the sweep's monitor.
                        synchronized (sweep) {
                            if (sweep.closed) {
                                message = "SWR Sweep is unavailable while the application is closing.";
                            } else if (sweep.state == 3 && sweep.config != null) {
                                final SweepPlan plan = sweep.config;
                                final PrefixInfo authorization = profile.settings;
                                final PrefixInfo planned = plan.settings;
                                // Starts only if the current request still matches the plan in
                                // band, mode and regulatory data (country, allocation table and
                                // its revision, which the summary names), and that data is usable.
                                final RadioSession radio = sweep.host.activity.radioSession;
                                if (profile.band == plan.band && profile.mode == plan.mode && authorization.isLocal()
                                        && planned.summary().equals(authorization.summary())) {
                                    // After the plan matches, the radio must be connected and
                                    // active, no QSO may be in progress and the CQ worker must not
                                    // be running, checked in that order.
                                    if (radio == null || !radio.isActive()) {
                                        message = "SWR Sweep requires a connected, ready radio.";
                                    } else if (sweep.host.activity.qsoSession.isInProgress()) {
                                        message = "SWR Sweep is unavailable during an active QSO.";
                                    } else if (sweep.host.activity.txCoordinator.worker.running) {
                                        message = "SWR Sweep is unavailable while calling CQ.";
                                    } else {
                                        final long now = Clock.millisSource.getAsLong();
                                        // The transmitter is reserved for 75000 ms from now, with
                                        // the end clamped to Long.MAX_VALUE so the sum cannot
                                        // overflow: a now within 75000 ms of the maximum gives an
                                        // end of exactly Long.MAX_VALUE.
                                        final ReleaseToken reservation = sweep.transmitArbiter.reserve(Owner2.SWR_SWEEP, now,
                                                now > Long.MAX_VALUE - 75_000L ? Long.MAX_VALUE : now + 75_000L);
                                        // A null reservation means another owner holds the
                                        // transmitter, and the message names it by its current
                                        // label.
                                        if (reservation == null) {
                                            message = "SWR Sweep is unavailable while " + sweep.transmitArbiter.currentReservationLabel()
                                                    + " owns the transmitter.";
                                        } else {
                                            // The stop and finish flags are reset and the state is
                                            // set to 4, the value the stop branch above looks for.
                                            sweep.stopRequested = false;
                                            sweep.sweepFinished = false;
                                            sweep.startedAt = Clock.monotonicNow();
                                            sweep.state = 4;
                                            sweep.statusMessage = "Starting 21-point supervised sweep\u2026";
                                            final SweepPlan current = sweep.config;
                                            // The run takes its own generation: its readings and result
                                            // count only while nothing (a close, a disconnect) has moved it on.
                                            final long runId = ++sweep.generation;
                                            final ArrayList history = sweep.results;
                                            final List empty = Collections.EMPTY_LIST;
                                            // A placeholder run for the current plan, with no
                                            // readings, goes to the front of the history before
                                            // the task starts.
                                            history.add(0, new SweepRun(current, empty, 1, null));
                                            // keep only the three most recent results
                                            while (sweep.results.size() > 3) {
                                                final ArrayList trimmed = sweep.results;
                                                trimmed.remove(trimmed.size() - 1);
                                            }
                                            try {
                                                // On success the message stays empty, so no dialog
                                                // appears. If submitting fails, the reservation is
                                                // released, no task is kept, and the state becomes
                                                // 7. The error is then reported as a failure, an
                                                // operator notice and a UI update, and is shown in
                                                // the dialog.
                                                sweep.pendingTask = sweep.executor.submit(new TaskRunnable6(sweep, current, reservation, runId, 14));
                                                started = true;
                                                message = "";
                                            } catch (RuntimeException | LinkageError e) {
                                                sweep.transmitArbiter.cancel(reservation);
                                                sweep.pendingTask = null;
                                                sweep.state = 7;
                                                sweep.statusMessage = "SWR Sweep could not start: " + SwrSweepController.describeError(e);
                                                sweep.setPhase(5, null);
                                                sweep.reportFailure(sweep.statusMessage);
                                                sweep.notifyOperator(sweep.statusMessage);
                                                sweep.notifyUi();
                                                message = sweep.statusMessage;
                                            }
                                        }
                                    }
                                } else {
                                    message = "Band, mode, or regulatory authorization changed; recheck Sweep.";
                                }
                            } else {
                                // A sweep no longer in state 3, or without a plan, shows its
                                // current status message; an empty one shows no dialog.
                                message = sweep.statusMessage;
                            }
                        }
                        // For a start, notifyUi runs after the lock is released.
                        if (started) {
                            sweep.notifyUi();
                        }
                        // Any non-empty message, from a refusal or a failed start, is shown in a
                        // dialog registered with the panel's dependencies. The panel is redrawn in
                        // every state-3 path.
                        if (!message.isEmpty()) {
                            final Activity activity = sweepDialog.activity;
                            final AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.swr_sweep_unavailable_title).setMessage(message)
                                    .setPositiveButton(R.string.action_done, null).create();
                            dialog.setOnShowListener(new DialogShowHandler(sweepDialog, dialog, 10));
                            dialog.show();
                            sweepDialog.dependencies.register(dialog);
                        }
                        sweepDialog.refreshUi();
                    }
                    break;
                }
                case 20:
                    ((PanelToggle) target).toggle();
                    break;
                case 21: {
                    // The reply-options button of the operating screen: the CQ state is the TX
                    // coordinator's (its CQ worker, a queued window, an ongoing transmission).
                    final MainActivityBridge bridge = (MainActivityBridge) target;
                    final TxCoordinator cq = bridge.activity.txCoordinator;
                    // Options open only when the CQ worker is stopped, nothing is queued and no
                    // transmission is under way; any one of these gives the stop-CQ toast instead.
                    if (!cq.worker.running && !cq.pending && !cq.transmitting) {
                        bridge.activity.ui.workspaceController.openStation(
                            WorkspacePanel.EXCHANGE
                        );
                    } else {
                        Toast
                            .makeText(bridge.activity, R.string.workflow_stop_cq_before_options, Toast.LENGTH_SHORT)
                            .show();
                    }
                    break;
                }
                case 22:
                    ((Runnable) target).run();
                    break;
                case 23:
                    ((WorkspaceController) target).switchTo(PageType.OPERATE);
                    break;
                default: {
                    // Stop sequence: the support behind the workspace page gives the activity and
                    // its TX coordinator.
                    final AppSupport support = (AppSupport) ((WorkspacePage) target).section;
                    final TxCoordinator coordinator = ((MainActivity) support.primary).txCoordinator;
                    final SupportAction refresh = new SupportAction(21, support);
                    final AppSupport stop = new AppSupport();
                    // A missing coordinator calls Checks.fail; the throw null after it ends the
                    // click with an exception even if fail returns.
                    if (coordinator == null) {
                        Checks.fail("Stop dependencies are required.");
                        throw null;
                    }
                    // The new holder carries the coordinator as primary and the refresh action as
                    // secondary, and the steps below read both from it.
                    stop.primary = coordinator;
                    stop.secondary = refresh;
                    ((ActivityBinding) ((MainActivity) support.primary).services.station).logMessage("Operator pressed Stop");
                    // Saving the operating snapshot is best effort, and a failure does not stop the
                    // Stop sequence.
                    try {
                        ((ActivityBinding) ((MainActivity) support.primary).services.station).stopSnapshot();
                    } catch (RuntimeException | LinkageError e) {
                        // ignored; the stop continues
                    }
                    ((TxCoordinator) stop.primary).stopTransmit("Operator pressed Stop", true);
                    ((TxCoordinator) stop.primary).clearQueue();
                    ((TxCoordinator) stop.primary).clearSlot();
                    // After transmission is stopped and the queue and slot are cleared, six
                    // StopStep objects run in this order: manual tune, automatic tune, SWR sweep,
                    // QSO, Hunter, CQ. They are numbered 0 to 5 and each wraps the same refresh
                    // action.
                    final SupportAction manualTune = (SupportAction) stop.secondary;
                    stop.runStep(new StopStep(manualTune, 0), "manual tune");
                    final SupportAction automaticTune = (SupportAction) stop.secondary;
                    stop.runStep(new StopStep(automaticTune, 1), "automatic tune");
                    final SupportAction swrSweep = (SupportAction) stop.secondary;
                    stop.runStep(new StopStep(swrSweep, 2), "SWR sweep");
                    final SupportAction qso = (SupportAction) stop.secondary;
                    stop.runStep(new StopStep(qso, 3), "QSO");
                    final SupportAction hunter = (SupportAction) stop.secondary;
                    stop.runStep(new StopStep(hunter, 4), "Hunter");
                    final SupportAction cq = (SupportAction) stop.secondary;
                    stop.runStep(new StopStep(cq, 5), "CQ");
                    ((ActivityBinding) ((MainActivity) support.primary).services.station).logMessage("Operator pressed Stop");
                    // The operator status refresh runs after the second Stop log line, once every
                    // other step has been run.
                    stop.runStep(new StatusRefresh(25, stop), "operator status");
                    // Summary of what is left after the stop: the coordinator's transmitting flag,
                    // its reservation label and whether its worker thread is alive.
                    final String summary = "Global Stop: transmitBusy=" + ((TxCoordinator) stop.primary).transmitting
                            + " reservation=" + ((TxCoordinator) stop.primary).currentReservationLabel()
                            + " workerAlive=" + isAlive(((TxCoordinator) stop.primary).worker.thread);
                    try {
                        ((ActivityBinding) ((MainActivity) ((AppSupport) ((SupportAction) stop.secondary).support).primary).services.station).logMessage(summary);
                    } catch (RuntimeException | LinkageError e) {
                        // ignored; logging must not interrupt the stop
                    }
                    break;
                }
            }
        }
    }
