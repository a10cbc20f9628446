/*
 * Holds the operating card's QSO actions and the activation dialog's refresh in one class whose
 * untyped fields mean different things depending on the constructor used. The Context constructor
 * builds the queue and hunter button row; the Activity constructor serves refreshQueueList and
 * dispose; the QsoSession constructor serves the spot-tap and hunter flows, isBusy, considerCaller
 * and callNextInQueue. Each flow first picks a numbered decision (a BoundedQueue kind) and then
 * acts on it: 1 does nothing, 2 reschedules through CleanupRetryTask with a delay, 3 tries to
 * start a QSO, and other kinds report through SpotTapAction. Callbacks go through runSafely, so a
 * failing UI step does not stop the flow.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class QsoActionPanel {
    /**
     * The MainActivityBridge in the session form; in the activation form, the entry list last
     * shown, starting as an empty list.
     */
    public Object host;
    /**
     * Pipe-separated summary the activation dialog was last built from; refreshQueueList rebuilds
     * when the new one differs.
     */
    public String lastSummary;
    public final Object controller;
    public final Object context;
    public final Object queueButton;
    public final Object hunterButton;
    /**
     * CycleController in the session form, ActivationLocationMap in the activation form.
     */
    public Object pendingTask;
    /**
     * QsoQueueManager in the session form; in the activation form, the Activation the dialog was
     * last built for, compared by reference.
     */
    public Object callsignStore;
    public Object helper;
    // The operating card's queue row: the views it collects, the row they go into, and the skip
    // button with the key it was built for (the card rebuilds the button when the key changes).
    public Object views;
    public Object root;
    public Object skipButton;
    public String key;

    /**
     * In this form views holds the ViewCollector, controller and root hold the button row,
     * callsignStore holds the CqTransmitBridge and helper holds the ButtonStyler. The queue button
     * runs hunter action 0 (the queue and hunter status), the hunter button action 1 (ask, then
     * start).
     */
    public QsoActionPanel(Context context, ThemeColors palette, CqTransmitBridge callHandler) {
        lastSummary = "";
        views = new ViewCollector(5);
        this.context = context;
        controller = new LinearLayout(context);
        root = controller;
        ((LinearLayout) controller).setBaselineAligned(false);
        this.callsignStore = callHandler;
        ButtonStyler buttonStyler = new ButtonStyler(palette, context.getResources().getDisplayMetrics().density);
        helper = buttonStyler;
        // helper is assigned before this call because createActionButton styles each button with
        // it.
        queueButton = createActionButton(R.id.qso_queue_action, new HunterActionRunnable(callHandler, 0));
        hunterButton = createActionButton(R.id.hunter_action, new HunterActionRunnable(callHandler, 1));
        ((TextView) hunterButton).setText(R.string.hunter_start);
        // createActionButton applied style 2; the hunter button is restyled with 1 once its label
        // is set.
        buttonStyler.styleButton((Button) hunterButton, 1);
    }

    public Button createActionButton(int id, Runnable action) {
        Button button = new Button((Context) context);
        button.setId(id);
        ((ButtonStyler) helper).styleButton(button, 2);
        // Zero width with weight 1 makes the buttons share the row's width equally.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        button.setOnClickListener(new ClickAction(0, action));
        return button;
    }

    /**
     * True if any one condition holds. callNextInQueue checks this between callers and stops
     * scanning once it turns true, as when a caller's start waits for the CQ to release TX.
     */
    public boolean isBusy() {
        return ((MainActivityBridge) host).isBlocked() || ((QsoSession) controller).isActive()
                || ((MainActivityBridge) host).activity.modeGuard.isHeld()
                || !((CycleController) pendingTask).isEnabled()
                || ((MainActivityBridge) host).activity.qsoRecorder.getPendingStart() != null;
    }

    public void handleSpotTap(int attempt, String text) {
        CycleController cycle = (CycleController) this.pendingTask;
        ServiceBundle2 decider = (ServiceBundle2) this.context;
        MainActivityBridge app = (MainActivityBridge) this.host;
        MainActivity activity = app.activity;
        ((ActivityBinding) activity.services.modeDispatcher).refresh();
        FtMode mode = ((ActivityBinding) activity.services.modeDispatcher).currentMode();
        boolean polite = ((ClockHost) activity.services.clock).isPoliteMode();
        TxCoordinator coordinator = decider.coordinator;
        QsoSession session = decider.session;
        BoundedQueue decision;
        // Picks one decision in order: no pending tap gives 1, a held mode guard 4, a closed gate
        // 5, a locked session 6; every one of these except 1 also resets the decider.
        decide: {
            if (!session.hasPending()) {
                decision = ServiceBundle2.decision(1);
            } else if (activity.modeGuard.isHeld()) {
                decider.reset();
                decision = ServiceBundle2.decision(4);
            } else if (!decider.gate.isOpen()) {
                decider.reset();
                decision = ServiceBundle2.decision(5);
            } else if (session.isLocked()) {
                decider.reset();
                decision = ServiceBundle2.decision(6);
            } else {
                CachedValue tap = session.pendingTap();
                CqMessage suggestion;
                if (tap == null) {
                    suggestion = null;
                } else {
                    suggestion = (CqMessage) tap.value;
                }
                if (suggestion != null) {
                    FtMode spotMode = suggestion.mode;
                    if (spotMode != null) {
                        mode = spotMode;
                    }
                }
                // Without a tap the boundary is Long.MIN_VALUE; with one it is the slot boundary
                // of the tap time in the chosen mode.
                long boundary = tap != null ? SpotUtils.slotBoundary(tap.timestamp, decider.timing, mode) : Long.MIN_VALUE;
                if (suggestion != null) {
                    QsoQueueManager queue = decider.queue;
                    FrameKind frameKind = suggestion.kind;
                    // AP_POLICY frames are refused only when the queue is not automatic; any other
                    // frame kind is refused when marked reserved. Refusal gives decision 9.
                    if (frameKind == FrameKind.AP_POLICY ? !queue.isAutomatic() : frameKind.reserved) {
                        decider.reset();
                        decision = ServiceBundle2.decision(9);
                        break decide;
                    }
                }
                // With the transmitter free and polite mode off, a suggestion gives 3 and a
                // missing one gives 8; otherwise decision 2 retries after 50 ms for attempts below
                // 40 and after 250 ms from 40 on.
                if (!coordinator.isBusy() && !polite) {
                    if (suggestion == null) {
                        decider.reset();
                        decision = new BoundedQueue(8, null, 0L, boundary);
                    } else {
                        decision = new BoundedQueue(3, suggestion, 0L, boundary);
                    }
                } else {
                    decision = new BoundedQueue(2, null, attempt < 40 ? 50L : 250L, boundary);
                }
            }
        }

        int kind = decision.kind;
        // Kind 1 ends the call with no action or notification.
        if (kind != 1) {
            if (kind == 2) {
                // transmitter busy: retry later
                CleanupRetryTask retry = new CleanupRetryTask(this, attempt, 0);
                long delay = decision.delay;
                activity.scheduler.schedule(retry, delay);
                // Only attempts 0 and 40, the first retry and the switch to the 250 ms delay, also
                // run SpotTapAction mode 11.
                if (attempt == 0 || attempt == 40) {
                    runSafely(new SpotTapAction(this, text, attempt, 11));
                    return;
                }
            } else {
                // Rejections run SpotTapAction mode 12 with the decision, then notify the clock
                // host for 8 (nothing queued) and the runtime hub for every other kind.
                if (kind != 3) {
                    runSafely(new SpotTapAction(this, decision, attempt, 12));
                    if (kind == 8) {
                        ((ClockHost) activity.services.clock).notifyNothingQueued();
                        return;
                    }
                    ((RuntimeServiceHub) activity.services.runtime).notifyRejected();
                    return;
                }
                CqMessage message = (CqMessage) decision.message;
                // Captured before selectAutomatically. If the cycle advances during the attempt, the fallback
                // to the next queued caller is skipped.
                long generation = cycle.generation();
                // A start needs both the automatic selection and a ready app; only then is the
                // pending tap cleared, the timer restarted and the reply sent.
                if (activity.qsoSelector.selectAutomatically(message, CallDirection.THEY_CALLED_US, true) && app.isReady()) {
                    session.clearPending();
                    decider.timer.restart();
                    ((ClockHost) activity.services.clock).notifyQsoStarted();
                    runSafely(new ReplyRunnable(this, text, attempt, message, decision));
                    return;
                }
                // On failure the tap is dropped and reported through DeferredAction mode 3 before
                // the fallback to the queue.
                session.clearPending();
                runSafely(new DeferredAction(this, message, 3));
                if (cycle.generation() == generation) {
                    callNextInQueue(((QsoQueueManager) callsignStore).getCallTarget(message.callsign), message.callsign);
                }
            }
        }
    }

    public void tryStartPending(boolean idle) {
        // Acts only when idle and nothing else holds the radio: no transmission, no busy
        // coordinator, no pending tap or active QSO, no session callsign and no block.
        if (idle
                && !((TxCoordinator) queueButton).transmitting
                && !((TxCoordinator) queueButton).isBusy()
                && !((QsoSession) controller).hasPending()
                && !((QsoSession) controller).isActive()
                && ((QsoSession) controller).callsign().isEmpty()
                && !((MainActivityBridge) host).isBlocked()) {
            ((CachedValue) hunterButton).clear();
            CycleController cycle = (CycleController) pendingTask;
            // The pending check, the action and finish run under the cycle's lock; with nothing
            // pending the method returns from inside it, skipping both notifications.
            synchronized (cycle) {
                if (!cycle.pending) {
                    return;
                }
                try {
                    cycle.action.run();
                } catch (RuntimeException | LinkageError e) {
                    // a failing pending action must not block the cycle
                }
                // finish runs whether or not the action threw.
                cycle.finish();
            }

            runSafely(new CqStatusNotifier(this, 1));
            MainActivityBridge app = (MainActivityBridge) host;
            runSafely(new UiActionTask(app, 0));
        }
    }

    /**
     * Adds a non-null caller's callsign to announcedLookups first, so callNextInQueue will not
     * consider it again. Returns true only when selectAutomatically succeeds. A null caller returns false.
     */
    public boolean considerCaller(CqMessage caller, LinkedHashSet announcedLookups) {
        if (caller != null) {
            announcedLookups.add(caller.callsign);
            QsoSelector selector = ((MainActivityBridge) host).activity.qsoSelector;
            // The worked-during-activation check runs only for a caller with a mode, an active
            // activation, and neither a current transmission nor a logged QSO found for it.
            if (caller.mode != null) {
                long now = selector.operatorSession.getDecoderClock();
                Activation activation = ((ActivityBinding) selector.operatorSession.activity.controllers.activityBinding).currentActivation();
                CallDirection existing = selector.contactStore.findTransmissionFor(now, caller.mode, caller);
                // The logged-QSO lookup is made only when no transmission was found.
                QsoRecord2 match = existing == null
                        ? selector.contactStore.findLoggedQso(caller, caller.mode, ((ClockHost) selector.operatorSession.activity.services.clock).currentBand(), activation)
                        : null;
                String callsign = caller.callsign;
                if (activation != null && activation.isActive() && existing == null && match == null) {
                    QsoQueueManager queue = selector.contactStore;
                    boolean known;
                    // Each read of the queue is made under the queue's own lock.
                    synchronized (queue) {
                        // The queue's worked set (isWorked reads it through isPriority).
                        known = queue.isPriority(callsign);
                    }
                    if (!known) {
                        QsoQueueManager logQueue = selector.contactStore;
                        boolean logged;
                        synchronized (logQueue) {
                            logged = CodeUtils.isWorkedStatus(logQueue.classifyCall(now, callsign));
                        }
                        // already worked during this activation: skip the caller
                        if (logged) {
                            ((QsoQueueManager) callsignStore).markCompleted(caller.callsign);
                            runSafely(new DeferredAction(this, caller, 0));
                            return false;
                        }
                    }
                }
            }

            if (((MainActivityBridge) host).activity.qsoSelector.selectAutomatically(caller, CallDirection.THEY_CALLED_US, false)) {
                // Selection alone makes this return true; the started notice is sent only when the
                // app is ready.
                if (((MainActivityBridge) host).isReady()) {
                    ((ClockHost) ((MainActivityBridge) host).activity.services.clock).notifyQsoStarted();
                }
                return true;
            }
        }
        return false;
    }

    public void queueCallsign(String callsign) {
        ServiceBundle2 decider = (ServiceBundle2) context;
        boolean pending = decider.session.hasPending();
        long elapsed = decider.timer.elapsed();
        // The pending state and elapsed time are captured before reset, so the task receives the
        // values from before it.
        TimedFlag flag = new TimedFlag(elapsed, pending);
        decider.reset();
        lastSummary = "";
        runSafely(new OperatorTaskRunnable(this, callsign, flag, 17));
    }

    public boolean tryCallHunter(int attempt, String message) {
        String pendingCallsign = ((QsoSession) controller).callsign();
        ServiceBundle2 decider = (ServiceBundle2) context;
        boolean polite = ((ClockHost) ((MainActivityBridge) host).activity.services.clock).isPoliteMode();
        PeakTracker peaks = decider.peaks;
        TxCoordinator coordinator = decider.coordinator;
        QsoSession session = decider.session;
        String callsign = session.callsign();
        BoundedQueue dispatch;
        // Decides in order: no session callsign gives 1 and returns false with no action; a held
        // mode guard clears the callsign and gives 4; a locked session gives 6 and keeps the
        // callsign.
        if (callsign.isEmpty()) {
            dispatch = ServiceBundle2.decision(1);
        } else if (((MainActivityBridge) host).activity.modeGuard.isHeld()) {
            session.clearCallsign();
            dispatch = ServiceBundle2.decision(4);
        } else if (session.isLocked()) {
            dispatch = ServiceBundle2.decision(6);
        } else if (!coordinator.isBusy() && !polite) {
            QsoQueueManager queue = decider.queue;
            CqMessage queued;
            synchronized (queue) {
                queued = queue.getCallTarget(callsign);
            }

            if (queued != null && callsign.equalsIgnoreCase(queued.callsign)) {
                dispatch = new BoundedQueue(3, queued, 0L, Long.MIN_VALUE);
            } else {
                session.clearCallsign();
                dispatch = ServiceBundle2.decision(8);
            }
        } else if (attempt >= 80) {
            session.clearCallsign();
            dispatch = ServiceBundle2.decision(7);
        } else {
            dispatch = new BoundedQueue(2, null, attempt < 40 ? 50L : 250L, Long.MIN_VALUE);
        }

        int kind = dispatch.kind;
        if (kind == 1) {
            return false;
        }

        // A scheduled retry counts as handled and returns true; every rejection returns false
        // after SpotTapAction mode 12 and UiActionTask 1.
        if (kind == 2) {
            MainActivityBridge app = (MainActivityBridge) host;
            CleanupRetryTask retry = new CleanupRetryTask(this, attempt, 1);
            long delay = dispatch.delay;
            app.activity.scheduler.schedule(retry, delay);
            return true;
        }
        if (kind != 3) {
            runSafely(new SpotTapAction(this, dispatch, attempt, 12));
            MainActivityBridge app = (MainActivityBridge) host;
            runSafely(new UiActionTask(app, 1));
            return false;
        }
        CqMessage caller = (CqMessage) dispatch.message;
        if (((MainActivityBridge) host).activity.qsoSelector.selectAutomatically(caller, CallDirection.THEY_CALLED_US, false)
                && ((MainActivityBridge) host).isReady()) {
            // A reply is sent only during closeout with a non-empty draft; the decider session's
            // callsign is cleared first when it equals the caller's normalized call.
            if (((QsoSession) controller).isCloseout()) {
                QsoSession replySession = (QsoSession) controller;
                String reply;
                synchronized (replySession) {
                    reply = replySession.draft;
                }
                if (!reply.isEmpty()) {
                    ServiceBundle2 replyDecider = (ServiceBundle2) context;
                    String callerCallsign = caller.callsign;
                    String normalized = ActivationUtils.normalize(callerCallsign);
                    QsoSession deciderSession = replyDecider.session;
                    if (normalized.equals(deciderSession.callsign())) {
                        deciderSession.clearCallsign();
                    }
                    ((ClockHost) ((MainActivityBridge) host).activity.services.clock).notifyQsoStarted();
                    runSafely(new ReplyRunnable(this, message, attempt, caller, dispatch));
                    return true;
                }
            }

            // Otherwise the selection is reported, the coordinator halted and the closeout
            // finished with the session's current sequence, read under the session's lock.
            runSafely(new DeferredAction(this, caller, 1));
            ((TxCoordinator) queueButton).halt();
            QsoSession ended = (QsoSession) controller;
            synchronized (ended) {
                ended.finishCloseout(ended.sequence);
            }
            return false;
        }
        // A failed selection or an app that is not ready is reported through DeferredAction mode
        // 2.
        runSafely(new DeferredAction(this, caller, 2));
        return false;
    }

    /** Retry entry of CleanupRetryTask mode 0: the next attempt of the spot-tap CQ start. */
    public void scheduleCqCleanup(int attempt, String text) {
        handleSpotTap(attempt, text);
    }

    /** Retry entry of CleanupRetryTask mode 1: the next attempt of calling the queued hunter. */
    public void scheduleQueueCleanup(int attempt, String message) {
        tryCallHunter(attempt, message);
    }

    public static void runSafely(Runnable task) {
        // Only runtime exceptions and linkage errors are swallowed; other Errors, such as
        // OutOfMemoryError, still propagate.
        try {
            task.run();
        } catch (RuntimeException | LinkageError e) {
            // failures of UI callbacks are ignored
        }
    }

    public static String formatUtcTime(long time) {
        // Any negative time prints as a single dash; zero and above are formatted and suffixed
        // with Z.
        if (time < 0L) {
            return "-";
        }
        return DateUtils.format(DateUtils.timeFormatter, time) + "Z";
    }

    public void refreshQueueList() {
        // The activation dialog's session: primary is the bridge, secondary the activity binding.
        AppSupport holder = (AppSupport) context;
        ActivityBinding dispatcher = (ActivityBinding) holder.secondary;
        MainActivityBridge app = (MainActivityBridge) holder.primary;
        // Nothing is built while no frame is attached, which also holds after dispose clears
        // helper.
        if ((FrameLayout) helper != null) {
            // The host's dialog is the overlay over the list.
            if (((ActivationDialogController2) hunterButton).activeDialog != null) {
                return;
            }
            Activation selectedMode = dispatcher.currentActivation();
            String reference = selectedMode.reference;
            ArrayList incoming = app.activity.logStore.entriesFor(reference);
            ZoneFinder zoneFinder = app.activity.zoneFinder;
            AgentState agentState;
            if (zoneFinder == null) {
                agentState = null;
            } else {
                agentState = zoneFinder.source.latest();
            }
            ResultPair2 activityArchive = holder.status();
            // The summary joins with pipes the mode label, both dispatcher states, the final-73
            // setting, the settings description, the schedule, the agent state, the archive flag
            // and the spot status.
            StringBuilder builder = new StringBuilder(dispatcher.mode().label).append("|").append(dispatcher.primaryState()).append("|")
                    .append(((SharedPreferences) app.activity.settings.preferences).getBoolean("activation_final_73", false)).append("|")
                    .append(dispatcher.secondaryState()).append("|").append(app.activity.settings.describe()).append("|");
            boolean scheduled = selectedMode.hasSchedule();
            String empty = "";
            String schedule;
            if (scheduled) {
                long now = app.currentTime();
                // Schedule part is the compact date of now plus the duration in whole minutes,
                // e.g. 5,400,000 ms gives 90.
                schedule = DateUtils.format(DateUtils.compactDateFormatter, now) + ":" + dispatcher.durationMillis() / 60000L;
            } else {
                schedule = "";
            }
            String summary = builder.append(schedule).append("|")
                    .append(agentState != null
                            ? agentState.label + ":" + agentState.value + ":" + agentState.state + ":" + agentState.updated
                            : empty).append("|")
                    .append(activityArchive != null && activityArchive.isSet()).append("|")
                    // The spot row follows the POTA spotter, which the start arms after saving the activation.
                    .append(app.activity.potaSpotter == null ? "" : app.activity.potaSpotter.client.spotStatus().statusText).toString();
            // rebuild only when the activation, the entries or the summary changed
            if ((Activation) callsignStore != selectedMode || !((List) host).equals(incoming) || !lastSummary.equals(summary)) {
                // Kept for the reference check on the next call.
                callsignStore = selectedMode;
                ArrayList copy = new ArrayList<>(incoming.size());
                int size = incoming.size();
                Object entry;
                for (int index = 0; index < size; index = CodeUtils.addAndStep(index, 1, entry, copy, entry)) {
                    entry = incoming.get(index);
                }
                // host keeps an unmodifiable view of the copy for the next equals comparison.
                host = Collections.unmodifiableList(copy);
                lastSummary = summary;
                ActivationDialogController dialog = (ActivationDialogController) queueButton;
                // Cleared before it runs, so a re-entrant call cannot run the same cleanup twice.
                TaskRunnable2 cleanup = (TaskRunnable2) dialog.cleanup;
                dialog.cleanup = null;
                if (cleanup != null) {
                    cleanup.run();
                }
                LinearLayout layout = dialog.createPaddedLayout(0, 0);
                dialog.buildActivationDialog(layout);
                ScrollView scroll = new ScrollView(dialog.activity);
                scroll.addView(layout);
                ViewGroup frame = (FrameLayout) helper;
                // The frame's old views are replaced by a scroll view filling it.
                if (frame != null) {
                    frame.removeAllViews();
                    ((FrameLayout) helper).addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    public boolean callNextInQueue(CqMessage motd, String callsign) {
        QsoQueueManager store = (QsoQueueManager) callsignStore;
        QsoSession viewModel = (QsoSession) controller;
        MainActivityBridge app = (MainActivityBridge) host;
        MainActivity callback = app.activity;
        CycleController cycle = (CycleController) pendingTask;
        long start = cycle.generation();
        // Nothing is tried while the mode guard is held, the cycle is disabled, the app is blocked
        // or a QSO is active; false follows.
        if (!callback.modeGuard.isHeld() && cycle.isEnabled() && !app.isBlocked() && !viewModel.isActive()) {
            if (motd != null) {
                // Seeded with the tapped callsign so the queue scan will not offer that call
                // again.
                LinkedHashSet handled = new LinkedHashSet<>();
                handled.add(callsign);
                if (!considerCaller(motd, handled)) {
                    // The queue scan starts only if the cycle is still in the same generation and
                    // nothing became busy.
                    if (cycle.generation() == start && !isBusy()) {
                        long queueStart = store.cutoffTime();
                        ArrayList entries = store.entries();
                        int size = entries.size();
                        int index = 0;
                        while (index < size) {
                            Object item = entries.get(index);
                            index++;
                            RadioQso record = (RadioQso) item;
                            // Skips the session's own call, entries expired before the cutoff, and
                            // duplicates, since add returns false for a callsign already handled.
                            if (!SpotUtils.sameCall(record.callsign, viewModel.callsign()) && !OperatorUtils.isExpired(record, queueStart)
                                    && handled.add(record.callsign)) {
                                if (considerCaller(CqMessage.from(record), handled)) {
                                    return true;
                                }
                                // After each failed caller, the scan continues only while the
                                // generation is unchanged and isBusy is false; otherwise it stops
                                // with false.
                                if (cycle.generation() == start && !isBusy()) {
                                    continue;
                                }
                                return false;
                            }
                        }
                        // Reaching the end of the queue without a start sends the idle notice when
                        // the cycle asks for it.
                        if (cycle.shouldNotify()) {
                            callback.notifier.notifyIdle();
                        }
                        return false;
                    }
                    return false;
                }
                return true;
            }
            // With no caller given, only the idle notice is possible.
            if (cycle.shouldNotify()) {
                callback.notifier.notifyIdle();
                return false;
            }
        }
        return false;
    }

    public void dispose() {
        // Clearing helper makes refreshQueueList return early; host and callsignStore are reset so
        // a later build compares against nothing from before.
        helper = null;
        callsignStore = null;
        host = Collections.EMPTY_LIST;
        ActivationDialogController dialog = (ActivationDialogController) queueButton;
        TaskRunnable2 cleanup = (TaskRunnable2) dialog.cleanup;
        // The last build's cleanup is taken and cleared before it runs, as in refreshQueueList.
        dialog.cleanup = null;
        if (cleanup != null) {
            cleanup.run();
        }

        // Takes down what the host and the map show; both stay usable until closed.
        ((ActivationDialogController2) hunterButton).shutdown();
        ((ActivationLocationMap) pendingTask).shutdown();
    }

    public QsoActionPanel(Activity activity, AppSupport holder, ActivationDialogController dialog, ActivationDialogController2 overlay,
            ActivationLocationMap status) {
        // Activation dialog form: host starts as an empty list so the List cast in
        // refreshQueueList works on the first call.
        host = Collections.EMPTY_LIST;
        lastSummary = "";
        this.controller = activity;
        this.context = holder;
        this.queueButton = dialog;
        this.hunterButton = overlay;
        this.pendingTask = status;
    }

    public QsoActionPanel(QsoSession session, ServiceBundle2 decider, TxCoordinator coordinator, CachedValue tap, CycleController cycle,
            PanelConfig config, QsoQueueManager queue, MainActivityBridge app) {
        // Session form: every field the decision flows cast is set here, while views and root stay
        // null.
        lastSummary = "";
        this.controller = session;
        this.context = decider;
        this.queueButton = coordinator;
        this.hunterButton = tap;
        this.pendingTask = cycle;
        this.helper = config;
        this.callsignStore = queue;
        this.host = app;
    }
}
