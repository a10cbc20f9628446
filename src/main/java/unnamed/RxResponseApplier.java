/*
 * Applies a decoded RX decision to the station and the UI once its completion Runnable arrives,
 * reading everything else from the fields set at construction. If the AP policy now suppresses the
 * frame, it refreshes only the candidates, the TX button and the TX gate, and returns without
 * running the Runnable. Otherwise it sets the PTT budget, may queue a retry for a repeated report,
 * may start answering a decoded CQ, and syncs the slot picker and clock labels. It then runs the
 * Runnable, saves any pending contact, refreshes the queues when something changed, logs timing
 * and finishes the slot.
 */
package unnamed;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

import java.util.Locale;
import java.util.function.Consumer;

public final class RxResponseApplier implements Consumer {
    public final DecodeSession session;
    public final FtMode mode;
    public final SlotKind stage;
    public final long windowStart;
    public final long nextPttDeadline;
    public final String callSign;
    public final DecodeJob job;
    public final SpotWindow slot;
    public final RxFrame frame;
    public final UiStateHolder uiState;
    public final RxDecision decision;
    public final RxApplyFlags flags;
    public final ResponseExtra txSlot;

    public RxResponseApplier(DecodeSession session, FtMode mode, SlotKind stage, long windowStart, long nextPttDeadline,
                             String callSign, DecodeJob job, SpotWindow slot, RxFrame frame, UiStateHolder uiState,
                             RxDecision decision, RxApplyFlags flags, ResponseExtra txSlot) {
        this.session = session;
        this.mode = mode;
        this.stage = stage;
        this.windowStart = windowStart;
        this.nextPttDeadline = nextPttDeadline;
        this.callSign = callSign;
        this.job = job;
        this.slot = slot;
        this.frame = frame;
        this.uiState = uiState;
        this.decision = decision;
        this.flags = flags;
        this.txSlot = txSlot;
    }

    @Override
    public final void accept(Object o) {
        Runnable runnable = (Runnable) o;
        // A job with no recovery result counts as confirmed; one with a recovery result counts
        // only if that result is ok.
        boolean confirmed = job.recovery == null || job.recovery.ok;
        SpotWindow frameSlot = frame.slot;
        ApDecodeMode policy = frame.policy;
        boolean finalConfirmed = stage == SlotKind.FINAL && confirmed;
        // Suppression returns early, so the passed Runnable never runs on this path.
        if (DecodeSession.isSuppressed(policy, frameSlot, ((ActivityBinding) session.host.activity.components.binding).isEnabled())) {
            ((RuntimeServiceHub) session.host.activity.components.hub).refreshCandidates();
            session.host.activity.services.clock.refreshTxButton();
            session.txGate.update(finalConfirmed);
            session.host.log("RX AP automatic effects suppressed after policy revocation");
            return;
        }
        if (stage == SlotKind.FINAL) {
            // FINAL stage only. Outside a QSO and without confirmation the budget is unlimited.
            // Otherwise it is the time left to the deadline: a deadline of 10000 at a current time
            // of 9400 gives 600, and a deadline already passed gives a negative value.
            session.pttBudgetMs = !session.station.isInQso() && !finalConfirmed
                    ? Long.MAX_VALUE
                    : nextPttDeadline - ((ActivityBinding) session.host.activity.components.binding).nowMillis();
        }
        CallQueue queue = (CallQueue) uiState.queue;
        // An empty queue gives an empty summary rather than calling summary().
        session.queueSummary = queue.size > 0 ? queue.summary() : "";

        // A repeated report from an already worked station; breaking out leaves it unhandled
        boolean repeatHandled = false;
        repeat:
        if (!((String) decision.repeatCall).isEmpty()) {
            ReceiveHostAdapter host = session.host;
            String reported = (String) decision.repeatCall;
            AutoSequencer sequencer = ((MainScreen) ((RuntimeServiceHub) host.activity.components.hub).screen).core.sequencer;
            String call = BelletoUtils.normalizeUpper(reported);
            // busy is read once, before any change below, and decides both retryCall and which
            // tasks are posted.
            boolean busy = ((StationState) sequencer.station).isInQso() || ((StationState) sequencer.station).isCalling()
                    || ((StationState) sequencer.station).txState().isActive();
            Responder responder = (Responder) sequencer.responder;
            String normalized = BelletoUtils.normalizeUpper(call);
            // An empty call or a closed responder gate skips the whole block, and repeatHandled
            // stays false.
            if (!normalized.isEmpty() && !responder.controller.gate.isClosed()) {
                // A call other than the worked one is recorded in repeatedCall under the station
                // lock. If a repeated call is already recorded, or the call is blank after
                // trimming, the break leaves the repeat unhandled.
                if (!normalized.equals(responder.station.workedCall())) {
                    StationState station = responder.station;
                    synchronized (station) {
                        String upper = normalized.trim().toUpperCase(Locale.US);
                        if (upper.isEmpty() || !station.repeatedCall.isEmpty()) {
                            break repeat;
                        }
                        station.repeatedCall = upper;
                    }
                }
                // The announcement is made only when the responder's station is idle: not in a
                // QSO, not calling and with no active TX.
                if (!responder.station.isInQso() && !responder.station.isCalling() && !responder.station.txState().isActive()) {
                    responder.controller.announce("worked station repeated R-report; retrying RR73", true);
                }
                // retryCall keeps the call only while busy and is cleared otherwise.
                sequencer.retryCall = busy ? call : "";
                // When busy, two retry tasks (kinds 1 and 2) are posted for later. When idle, the
                // retry is applied now and then followed by a screen refresh, a kind 3 retry and a
                // staged call.
                if (busy) {
                    AutoSequencer.post(new CallRetryTask(sequencer, call, 1));
                    AutoSequencer.post(new CallRetryTask(sequencer, call, 2));
                } else {
                    sequencer.applyRetry(0, "decode applied");
                    MainScreen owner = (MainScreen) sequencer.owner;
                    AutoSequencer.post(new ScreenRefresh(owner, 2));
                    AutoSequencer.post(new CallRetryTask(sequencer, call, 3));
                    AutoSequencer.post(new StagedCallTask(sequencer, call, stage, 18));
                }
                repeatHandled = true;
            }
        }

        CqMessage answer;
        // A handled repeat blocks CQ answering for this decode, and the lookup runs under the
        // candidate directory lock.
        if (flags.answerCq && !repeatHandled) {
            CandidateDirectory candidates = session.candidates;
            synchronized (candidates) {
                answer = CqMessage.of(candidates.lookup(frameSlot, callSign));
            }
        } else {
            answer = null;
        }

        // Starts answering a decoded CQ response unless the station already claimed one
        answering:
        if (answer != null) {
            ReceiveHostAdapter host = session.host;
            int slotIndex = txSlot.slotIndex;
            AutoSequencer sequencer = ((MainScreen) ((RuntimeServiceHub) host.activity.components.hub).screen).core.sequencer;
            // Answering needs auto mode on, the TX guard open, the responder gate open and no QSO
            // in progress.
            if (((AutoSettings) sequencer.settings).isEnabled() && !((TxGuard) sequencer.txGuard).gate.isClosed()) {
                Responder responder = (Responder) sequencer.responder;
                if (!responder.controller.gate.isClosed() && !responder.station.isInQso()) {
                    // A caller that CqMatcher does not match must still resolve in the directory
                    // snapshot, or answering stops here.
                    if (!CqMatcher.matches(answer.caller())) {
                        CandidateDirectory directory = responder.directory;
                        FtMode answerMode = answer.mode;
                        if (directory.resolve(directory.snapshot(), answerMode, answer) == null) {
                            break answering;
                        }
                    }
                    StationState station = responder.station;
                    // The answering flag is tested and set under the station lock, so only one
                    // decode can start an answer; a later one breaks out while it stays set.
                    synchronized (station) {
                        if (station.answering) {
                            break answering;
                        }
                        station.answering = true;
                        station.answerTarget = answer;
                        station.answerWindow = windowStart;
                    }
                    responder.controller.announce("CQ response decoded; starting best caller", true);
                    sequencer.applyAnswer(0, "decode applied");
                    MainScreen owner = (MainScreen) sequencer.owner;
                    AutoSequencer.post(new ScreenRefresh(owner, 2));
                    AutoSequencer.post(new SequencerStep(sequencer, 0));
                    AutoSequencer.post(new CqAnswerTask(sequencer, mode, stage, windowStart, slotIndex));
                }
            }
        }

        session.host.activity.services.clock.setStage(stage.name());
        // A found answer forces a refresh even when answering did not start because of a break
        // above.
        boolean refresh = flags.refreshQueue || answer != null || repeatHandled;
        if (flags.reportSpot) {
            ReceiveHostAdapter host = session.host;
            // The spot report uses the decision window's controller string together with the
            // current time.
            String windowCall = ((DecisionWindow) decision.window).controller;
            MainActivity activity = host.activity;
            activity.spotReporter.report(((ActivityBinding) activity.components.binding).nowMillis(), windowCall);
        }
        // The slot picker follows the station's selected slot only while in a QSO, the panel is
        // unlocked and no TX dialog is visible.
        if (session.station.isInQso()) {
            MainActivity activity = session.host.activity;
            if (!((MainPanelController) activity.components.panel).isLocked()) {
                TxDialogState dialog = (TxDialogState) activity.components.dialog;
                if (dialog == null || !dialog.visible) {
                    ReceiveHostAdapter host = session.host;
                    int selectedSlot = session.station.selectedSlot();
                    ((MainPanelController) host.activity.components.panel).host.view.slotPicker.setSlot(selectedSlot);
                }
            }
        }
        session.host.activity.services.clock.refreshCalls();
        session.host.activity.services.clock.refreshStatus();
        session.host.activity.services.clock.setAppliedStage(stage.name());
        session.txGate.update(finalConfirmed);
        // The Runnable runs after the TX gate and the clock labels are updated, and before the
        // contact is saved and the queues are refreshed.
        runnable.run();
        ContactRecord contact = (ContactRecord) uiState.contact;
        if (contact != null) {
            RuntimeServiceHub hub = (RuntimeServiceHub) session.host.activity.components.hub;
            // A contact is saved only when its mode source gives a mode; with no recorded origin,
            // WE_CALLED_THEM is assumed, and the history entry is read under the station lock.
            FtMode contactMode = contact.modeSource.current();
            if (contactMode != null) {
                CallDirection origin = ((MainScreen) hub.screen).core.contactHistory.originOf(contact.callsign, contactMode);
                CallDirection resolvedOrigin = origin == null ? CallDirection.WE_CALLED_THEM : origin;
                StationState station = ((MainScreen) hub.screen).core.station;
                LogEntry entry;
                synchronized (station) {
                    entry = station.history.entryFor(contact);
                }
                ((MainScreen) hub.screen).core.logbook.save(contact, true, new LogSaveCallback(hub, entry, contact, resolvedOrigin, 6));
            }
        }
        DecodeSession.post(new HostTask(session.host, 0));
        if (refresh) {
            ((RuntimeServiceHub) session.host.activity.components.hub).refreshQueue();
            ((RuntimeServiceHub) session.host.activity.components.hub).refreshCandidates();
            session.host.activity.services.clock.refreshTxButton();
        }
        // actionableMargin is the deadline minus this time, so a deadline of 10000 applied at 9400
        // logs 600ms. prepared shows whether the TX preparer has a pending item.
        long appliedAt = ((ActivityBinding) session.host.activity.components.binding).nowMillis();
        session.host.log(new StringBuilder("RX response decision applied: mode=").append(mode.label).append(" stage=").append(stage.name())
                .append(" window=").append(QsoActionPanel.formatUtcTime(windowStart)).append(" uiApplied=").append(QsoActionPanel.formatUtcTime(appliedAt)).append(" nextPttDeadline=")
                .append(QsoActionPanel.formatUtcTime(nextPttDeadline)).append(" actionableMargin=").append(nextPttDeadline - appliedAt).append("ms prepared=")
                .append(session.txPreparer.pending.peek() != null).append(" txLocked=").append(session.host.activity.services.clock.isTxLocked()).toString());
        // The slot is finished only after the decision is logged, on every non-suppressed path.
        session.host.finishSlot(slot);
        MainActivity activity = session.host.activity;
        TxDialogState txDialog = (TxDialogState) activity.components.dialog;
        // The status bar shows the TX dialog's summary whenever a dialog state exists, whether or
        // not it is visible.
        if (txDialog != null) {
            activity.statusBar.show(txDialog.summary);
        }
    }
}
