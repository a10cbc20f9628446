/*
 * Gathers the state of the transmit coordinator, QSO session, station queues, clock, hunter and CQ
 * settings into a StatusPanelSnapshot, and publishes two views from it: the status panel and the
 * decode list. refreshStatus builds a snapshot, folds dozens of readings into one signature
 * string, and calls the panel's update only when that signature differs from lastStatus.
 * refreshDecodeList prunes the spot tracker and builds a publish key; when the key equals the
 * publisher's lastKey it stops there. Otherwise it groups, caps, filters and counts decodes into
 * SpotEntry rows and hands them to the decode list when their own signature changes. Both refresh
 * methods do nothing until swrSection and rxAudioSection are attached, and every Object field is
 * cast to its real type at each use.
 */
package unnamed;

import android.content.SharedPreferences;

import app.belleto.app.Decoder;
import app.belleto.app.MainPanelController;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The operating status and decode-list publisher of the radio setup screen: snapshot collects
 * the current TX, QSO, CQ and hunter state, refreshStatus shows it on the status panel when its
 * signature changes, and refreshDecodeList republishes the filtered decodes. It was the second
 * role of RadioSetupPanel2 (whose fields it kept by name): rootLayout holds the CQ transmit
 * bridge, settingsLayout the station queue, style the spot tracker, setupTitle the QSO session,
 * receiveTitle and transmitTitle the receive and transmit pairs, noUsbText the screen binding,
 * catDevice the pending QSO log, audioSection the TX coordinator, lowerSection the cycle controller,
 * catDeviceRow the status formatter, swrSection the decode publisher, rxAudioSection the status
 * panel and lastStatus the last status signature.
 */
public final class RadioStatusPublisher {
    /**
     * Cast to SpotTracker: refreshDecodeList prunes it and keys on its version, and refreshStatus
     * asks it to assess the recent RX window.
     */
    public final Object style;
    /**
     * Cast to DecodeQueue: its pending list is counted under the queue's own lock, and
     * pendingEntries supplies both the per-entry status keys and the snapshot's pending list.
     */
    public final Object catDevice;
    /**
     * Cast to CqTransmitBridge: many readings reach the activity through its host and the host's
     * bridge, among them the clock, settings, decoder, radio session and TX controller.
     */
    public final Object rootLayout;
    /**
     * Cast to QsoSession: snapshot takes its lock around describe, the step check and the message
     * list, so that each of these reads one consistent exchange.
     */
    public final Object setupTitle;
    /**
     * Cast to ResultPair2: snapshot uses its stations and session to find the spots of the QSO
     * target and of the CQ candidate.
     */
    public final Object receiveTitle;
    /**
     * Cast to ResultPair2: the call sign held by its session names the queued station whose spot
     * snapshot looks up.
     */
    public final Object transmitTitle;
    /**
     * Cast to QsoQueueManager: its revision and preferences are read under its lock, and it
     * resolves the target's spot, region and heard stations.
     */
    public final Object settingsLayout;
    public final Object catDeviceRow;
    /**
     * refreshDecodeList casts it to DecodePublisher and returns early while it is null.
     */
    public Object swrSection;
    /**
     * Cast to CycleController: its running flag and stats go into the snapshot and into the status
     * key.
     */
    public final Object lowerSection;
    public final Object noUsbText;
    /**
     * Cast to TxCoordinator: its prepared slot, safety gate, transmitting flag and CQ worker feed
     * both the snapshot and the capability check.
     */
    public final Object audioSection;
    /**
     * refreshStatus casts it to StatusPanel and returns early while it is null.
     */
    public Object rxAudioSection;
    /**
     * The last status signature string, which refreshStatus compares against to skip unchanged
     * updates.
     */
    public Object lastStatus;

    /**
     * Appends one station as a "|station:" segment of colon-joined fields, or as "|station:-" for
     * null. A missing spot therefore keys differently from a present one, and any change to a
     * present spot's call, counts, distance, SNR, worked or watched flags changes the caller's
     * key. A field holding a null reference is written by StringBuilder.append as "null", so a
     * field becoming null also shows in the key.
     */
    public static void appendStation(StringBuilder sb, SpotSummary spot) {
        if (spot == null) {
            sb.append("|station:-");
            return;
        }
        sb.append("|station:").append(spot.callsign).append(':').append(spot.name).append(':')
            .append(spot.firstHeard).append(':').append(spot.lastHeard).append(':').append(spot.heardCount).append(':')
            .append(spot.state).append(':').append(spot.county).append(':').append(spot.continent).append(':')
            .append(spot.grid).append(':').append(spot.distance).append(':').append(spot.country).append(':')
            .append(spot.worked).append(':').append(spot.snr).append(':').append(spot.frequency).append(':')
            .append(spot.bandName).append(':').append(spot.parkReference).append(':').append(spot.summitReference)
            .append(':').append(spot.watched);
    }

    /**
     * Collects the current state into one StatusPanelSnapshot. Reads that must agree with other
     * threads take the owning object's lock, and the rest are plain reads.
     */
    public StatusPanelSnapshot snapshot() {
        // The slot mode and band are read once here, and every spot lookup below uses these same
        // values.
        FtMode slot = ((CqTransmitBridge) rootLayout).currentSlot();
        Band band = ((CqTransmitBridge) rootLayout).host.currentBand();
        ResultPair2 rx = (ResultPair2) receiveTitle;
        // The AP decode policy decides whether held AP decodes count as CQ candidates.
        ApDecodeMode effectiveFocus = ((CqTransmitBridge) rootLayout).host.bridge.activity.settings.loadDecodePolicy();
        QsoQueueManager spots = rx.stations;
        QsoSession activeQso = rx.session;
        // Only a non-empty target call is looked up; with no target this spot stays null.
        SpotSummary session =
            !activeQso.targetCall().isEmpty()
                ? spots.getSpotSummary(slot, band, activeQso.targetCall())
                : null;
        // The target call goes to findCqCandidate only once the QSO state is COMPLETE; in every other
        // state an empty string is passed.
        CqMessage localCq = spots.findCqCandidate(activeQso.state() == QsoState.COMPLETE ? activeQso.targetCall() : "", effectiveFocus);
        SpotSummary local;
        // The CQ candidate's spot is looked up under the queue's lock; with no candidate no lookup
        // is made and the spot is null.
        synchronized (spots) {
            local = localCq == null ? null : spots.getSpotSummary(slot, band, localCq.callsign);
        }
        activeQso.state();
        // The target's spot and the CQ candidate's spot travel together; refreshStatus later reads
        // them back as primary and secondary and appends each one as a station segment.
        AppSupport qso = new AppSupport(session, local);

        ResultPair2 txPair = (ResultPair2) transmitTitle;
        String queuedCall = txPair.session.getCallSign();
        String call;
        // A null call becomes empty, which skips the lookup below. Otherwise the call is trimmed
        // and upper-cased with Locale.US, so the key does not follow the device locale's case
        // rules; " k1abc " becomes "K1ABC".
        if (queuedCall == null) {
            call = "";
        } else {
            call = queuedCall.trim().toUpperCase(Locale.US);
        }
        SpotSummary queuedSpot;
        if (call.isEmpty()) {
            queuedSpot = null;
        } else {
            queuedSpot = txPair.stations.getSpotSummary(slot, band, call);
        }

        // The TX period is read once and reused by composeNext, by describe and by the snapshot,
        // so these three agree within one snapshot.
        int period = ((CqTransmitBridge) rootLayout).host.bridge.txPeriod();
        PreparedQso prepared = ((TxCoordinator) audioSection).slot.getValue();
        // The running transmit sequence of the coordinator's slot (null when none runs).
        TransmitState job = ((TxCoordinator) audioSection).slot.getResult();
        // Auto mode is the Auto CQ worker running.
        boolean autoMode = ((TxCoordinator) audioSection).worker.running;
        // gateOpen is the inverse of the safety gate's active flag, read without the gate's lock;
        // txCapability reads active and message together under that lock.
        boolean gateOpen = !((TxCoordinator) audioSection).status.isActive();
        boolean transmitting = ((TxCoordinator) audioSection).transmitting;
        boolean busy = ((TxCoordinator) audioSection).isBusy();
        if (!((TxCoordinator) audioSection).worker.running) {
            boolean stillTransmitting = ((TxCoordinator) audioSection).transmitting;
        }
        String targetCall = ((QsoSession) setupTitle).targetCall();
        QsoState qsoState = ((QsoSession) setupTitle).state();
        OperatorId parity = ((QsoSession) setupTitle).getMode();
        // The text the session sends next within the retry limit, as QsoSelector reads it.
        String message = ((QsoSession) setupTitle).composeNext(period);
        String preparedCall;
        // With nothing prepared, both the prepared call and the prepared text are empty strings
        // rather than null.
        if (prepared == null) {
            preparedCall = "";
        } else {
            preparedCall = prepared.target.callsign;
        }
        String preparedText;
        if (prepared == null) {
            preparedText = "";
        } else {
            preparedText = prepared.message;
        }
        TxProgress progress;
        if (job == null) {
            progress = null;
        } else {
            // current, repeat and sending are read under the state's lock so they describe one
            // item. A cancelled sequence, or one with no current item, yields null progress. The
            // item repeats when the same frame is queued again after it, and is being sent while
            // the radio is keyed for the sequence.
            synchronized (job) {
                if (job.current != null && !job.canceled.get()) {
                    PairKey current = job.current;
                    String text = current.first.message;
                    boolean repeat = current.equals(job.queued);
                    boolean sending = job.active;
                    progress = new TxProgress(text, repeat, sending);
                } else {
                    progress = null;
                }
            }
        }
        // Boxed so that null can mean nothing is prepared; the message loop below uses it as the
        // next transmit time only when it is present.
        Long preparedAtMs = prepared == null ? null : Long.valueOf(prepared.startTime);
        QsoSession summarySession = (QsoSession) setupTitle;
        String summary;
        synchronized (summarySession) {
            // The session's one-line summary, as the state key below reads it (describe).
            summary = summarySession.describe(period);
        }
        // How many times the pending message has gone out.
        int retries = ((QsoSession) setupTitle).getCount();
        QsoSession stepSession = (QsoSession) setupTitle;
        synchronized (stepSession) {
            if (stepSession.isInProgress()) {
                QsoState step = stepSession.qsoState.state;
                QsoMessage report = QsoMessage.REPORT;
                QsoMessage rReport = QsoMessage.R_REPORT;
                switch (step.ordinal()) {
                    case 1:
                        {
                            QsoMessage next = QsoMessage.CALL;
                            break;
                        }
                    case 6:
                    case 7:
                        {
                            QsoMessage next = QsoMessage.FINAL;
                            break;
                        }
                    case 8:
                        {
                            QsoMessage next = QsoMessage.COURTESY_73;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        QsoSession messageSession = (QsoSession) setupTitle;
        List messages;
        // The message list is built under the session's lock, so the state and the sent types come
        // from one moment of the exchange.
        synchronized (messageSession) {
            ArrayList statuses = new ArrayList<>();
            // The exchange's progress as the session's state machine holds it: the state reached
            // and the messages it has sent.
            QsoSession3 exchange = messageSession.qsoState;
            // A fresh QsoProgress starts from the session's state, and each sent ExchangeField is
            // carried over by name. QsoMessage.valueOf therefore throws IllegalArgumentException
            // for a field name that has no QsoMessage of the same name.
            QsoProgress sequence = new QsoProgress(exchange.state);
            for (ExchangeField field : exchange.sentTypes) {
                sequence.markSent(QsoMessage.valueOf(field.name()));
            }
            ArrayList drafts = new ArrayList<>();
            QsoMessage report = QsoMessage.REPORT;
            QsoMessage next = QsoMessage.R_REPORT;
            // Picks the expected next message from the step's ordinal: 1 gives CALL, 2 and 3
            // REPORT, 4 and 5 keep R_REPORT, 6 and 7 FINAL, 8 COURTESY_73. Any other ordinal, 0
            // included, gives no next message.
            switch (sequence.step.ordinal()) {
                case 1:
                    next = QsoMessage.CALL;
                    break;
                case 2:
                case 3:
                    next = report;
                    break;
                case 4:
                case 5:
                    break;
                case 6:
                case 7:
                    next = QsoMessage.FINAL;
                    break;
                case 8:
                    next = QsoMessage.COURTESY_73;
                    break;
                default:
                    next = null;
                    break;
            }
            // The exchange moves to its next message only once the partner answered the one
            // before, so every sent message ahead of the current one is confirmed.
            if (next != null) {
                // Confirmation follows enum order. With FINAL as next, each sent message whose
                // ordinal is below FINAL's is marked confirmed, and sent messages at or above it
                // stay only sent. With no next message nothing is confirmed here.
                for (QsoMessage sentMessage : sequence.sent) {
                    if (sentMessage.ordinal() < next.ordinal()) {
                        sequence.markConfirmed(sentMessage);
                    }
                }
            }
            // One draft per QsoMessage value, in declaration order. A confirmed message counts as
            // done even when it was not marked sent, only the next message is current, and every
            // draft carries -1 as its transmit time.
            for (QsoMessage candidate : QsoMessage.values()) {
                boolean confirmed = sequence.confirmed.contains(candidate);
                boolean done = sequence.sent.contains(candidate) || confirmed;
                drafts.add(new MessageStatus(candidate, done, confirmed, candidate == next, -1L));
            }
            // The second pass copies each draft with a transmit time; every row gets the same
            // value, either the prepared start time or -1.
            for (Object item : drafts) {
                MessageStatus status = (MessageStatus) item;
                QsoMessage statusMessage = status.message;
                boolean done = status.done;
                boolean confirmed = status.confirmed;
                boolean current = status.current;
                long nextTxMs;
                // The next transmission is the prepared one, at its start time; an idle (not in
                // progress) or stopped session has none.
                if (messageSession.isInProgress() && !messageSession.isStopped() && preparedAtMs != null) {
                    nextTxMs = preparedAtMs;
                } else {
                    nextTxMs = -1L;
                }
                statuses.add(new MessageStatus(statusMessage, done, confirmed, current, nextTxMs));
            }
            // The list is made unmodifiable before the session lock is released.
            messages = Collections.unmodifiableList(statuses);
        }
        // Null texts become empty strings, so the snapshot carries no null for the target call,
        // the message or the prepared texts.
        if (targetCall == null) {
            targetCall = "";
        }
        String messageText = message == null ? "" : message;
        String preparedCallText = preparedCall == null ? "" : preparedCall;
        String preparedTextValue = preparedText == null ? "" : preparedText;
        // A null or empty list is replaced by the shared empty list; otherwise a second
        // unmodifiable copy is taken.
        List messageList = messages != null && !messages.isEmpty() ? Collections.unmodifiableList(new ArrayList<>(messages))
                : Collections.EMPTY_LIST;
        // The target's spot is resolved through the station queue in settingsLayout, with the slot
        // and band read at the top of the snapshot.
        SpotSummary target = ((QsoQueueManager) settingsLayout).getSpotSummary(slot, band, targetCall);
        String grid;
        if (target == null) {
            grid = "";
        } else {
            grid = target.grid;
        }
        // Without a target spot the region is TagGroup.EMPTY and no lookup is made.
        TagGroup region = target == null ? TagGroup.EMPTY : ((QsoQueueManager) settingsLayout).lookupCallsign(target.callsign, grid);
        FtMode targetMode;
        // The target's own mode is used when it has one; a missing spot, or a spot without a mode,
        // falls back to the current slot mode.
        if (target == null || (targetMode = target.mode) == null) {
            targetMode = slot;
        }
        long frequency = ((CqTransmitBridge) rootLayout).host.bridge.dialFrequencyHz();
        long now = ((CqTransmitBridge) rootLayout).host.bridge.nowMillis();
        int cycle = ((CqTransmitBridge) rootLayout).host.bridge.cycleIndex();
        // The TX controller's bridge is the activity's own bridge.
        MainActivityBridge txBridge = ((CqTransmitBridge) rootLayout).host.bridge;
        CycleHistory history = txBridge.activity.cycleHistory;
        int txCycle = txBridge.cycleIndex();
        CycleLog cycleLog = (CycleLog) history.store;
        ArrayList cycleEntries;
        // The cycle log is trimmed to the current TX cycle and copied while its lock is held, so
        // TargetInfo receives a list that later log writes cannot change.
        synchronized (cycleLog) {
            cycleLog.trim(txCycle);
            ArrayList current = cycleLog.entries;
            cycleEntries = new ArrayList<>(current);
        }
        TargetInfo targetInfo = TargetInfo.of(targetCall, grid, targetMode, frequency, now, cycle, cycleEntries);
        Hunter hunter = ((CqTransmitBridge) rootLayout).host.bridge.hunterSession();
        // TX timing rests on the clock's current fix: its source, and when its reading was taken
        // (-1 while only the wall clock is there).
        TimeCandidate timing = ((CqTransmitBridge) rootLayout).host.bridge.activity.clockHolder.service.clock.currentFix();
        ReadinessSummary readiness = readinessReport();
        boolean transmitAllowed = transmitAllowed();
        TxCapability capability = txCapability(slot);
        boolean cycleRunning = ((CycleController) lowerSection).isRunning();
        synchronized (((CqTransmitBridge) rootLayout).host.bridge.activity.lock) {}
        long snapshotMs = ((CqTransmitBridge) rootLayout).host.bridge.nowMillis();
        boolean catConnected = ((CqTransmitBridge) rootLayout).host.isCatConnected();
        boolean transmitEnabled = ((CqTransmitBridge) rootLayout).host.isTransmitEnabled();
        TxCoordinator tx = (TxCoordinator) audioSection;
        // True when the radio is keyed while no transmission is in progress.
        // The keying state is the TX controller's RadioState over this coordinator.
        boolean keyedIdle = ((CqTransmitBridge) rootLayout).host.bridge.activity.txController.keying.isKeyed()
                && !tx.transmitting;
        ClockSource timingSource = timing.authority;
        // For example, a fix with utcMillis 1,000,000 and ageMillis 250 gives 999,750, the moment
        // the reading was taken.
        long timingAtMs = timing.ageMillis < 0L ? -1L : timing.utcMillis - timing.ageMillis;
        boolean hunterActive;
        if (hunter != null && hunter.running) {
            hunterActive = true;
        } else {
            hunterActive = false;
        }
        // Without a hunter the stop reason is 1, which refreshStatus names NONE, and the hunter's
        // start time is 0.
        int stopReason = hunter == null ? 1 : hunter.stopReason;
        long hunterSinceMs;
        if (hunter == null) {
            hunterSinceMs = 0L;
        } else {
            hunterSinceMs = hunter.sinceMs;
        }
        String hunterStatus;
        if (hunter == null) {
            hunterStatus = "";
        } else {
            hunterStatus = hunter.status;
        }
        // The hunter's queued calls as it returns them, or the shared empty list without a hunter.
        List hunterStations = hunter == null ? Collections.EMPTY_LIST : hunter.getQueuedCalls();
        // The session counts as idle only when it is neither active nor locked.
        boolean sessionIdle = !((QsoSession) setupTitle).isActive() && !((QsoSession) setupTitle).isLocked();
        List pending = ((DecodeQueue) catDevice).pendingEntries();
        // The CQ parity is the slot chosen in the slot spinner; the CQ text is the stored one, read as
        // the settings snapshot reads it.
        int cqSlot = ((CqTransmitBridge) rootLayout).host.bridge.currentSlot();
        // A negative slot index means no parity. Any other index selects the OperatorId at that
        // position, so an index past the last value throws ArrayIndexOutOfBoundsException.
        OperatorId cqParity = cqSlot < 0 ? null : OperatorId.values()[cqSlot];
        String cqMessage = RuntimeServiceHub.normalizeUpper(((SharedPreferences) ((CqTransmitBridge) rootLayout).host.bridge.activity.settingsStore.preferences)
                .getString("cq_message", "CQ {CALL} {GRID}"));
        // The stored watchdog, 20 when unset, goes through clamp with bounds 1 and 100;
        // refreshStatus keys on the same expression.
        int watchdog = RuntimeServiceHub.clamp(((SharedPreferences) ((CqTransmitBridge) rootLayout).host.bridge.activity.settingsStore.preferences).getInt("cq_watchdog", 20),
                1, 100);
        // Unanswered CQ transmissions of this run, counted against the watchdog.
        int attempts = ((TxCoordinator) audioSection).worker.completedCalls;
        // The CQ run's holdoff still to wait before its next call, in seconds; 0 while it waits
        // on nothing.
        AutoCqController cqRun = (AutoCqController) ((CqTransmitBridge) rootLayout).host.bridge.activity.controllers.cqController;
        // No CQ controller, no holdoff decision, or a negative deadline yields no wait.
        CqDecisionState cqWaits = cqRun == null ? null : cqRun.waits;
        double cqDelay;
        if (cqWaits == null || cqWaits.decision == CallerPhase.NONE || cqWaits.decisionExtra < 0L) {
            cqDelay = 0.0;
        } else {
            // For example, a holdoff ending 2,500 ms after snapshotMs gives 2.5 seconds; a holdoff
            // that has already passed gives 0 through the max.
            cqDelay = Math.max(0L, cqWaits.decisionExtra - snapshotMs) / 1000.0;
        }
        // The grid is upper-cased for display. A blank grid, which is also what having no target
        // gives, shows "Location unknown"; a non-empty region label is joined after a middle dot.
        String location = grid.trim().toUpperCase(Locale.US);
        if (location.isEmpty()) {
            location = "Location unknown";
        } else {
            String regionLabel = (region == null ? TagGroup.EMPTY : region).describe();
            if (!regionLabel.isEmpty()) {
                location = location + " \u00b7 " + regionLabel;
            }
        }
        String homeGrid = ((CqTransmitBridge) rootLayout).host.bridge.activity.stationProfile.grid();
        DistanceFormatter formatter = ((CqTransmitBridge) rootLayout).host.bridge.distanceFormatter();
        double distance = ActivationUtils.gridDistance(homeGrid, grid);
        // A non-finite distance shows a dash; any other distance is formatted with the bridge's
        // distance formatter and prefixed with an approximation sign.
        String distanceText = !Double.isFinite(distance) ? "\u2014" : "\u2248 ".concat(formatter.format(distance));
        DistanceFormatter units = ((CqTransmitBridge) rootLayout).host.bridge.distanceFormatter();
        RxAudioState rxAudio = ((CqTransmitBridge) rootLayout).host.bridge.activity.rigPoller.state();
        DraftEntry draft = ((DecodeQueue) catDevice).currentDraft();
        List heard = ((QsoQueueManager) settingsLayout).heardStations(((CqTransmitBridge) rootLayout).host.bridge.stationContext());
        CycleStats stats = ((CycleController) lowerSection).stats();
        boolean halted = ((CqTransmitBridge) rootLayout).host.bridge.activity.txController.stopRequested;
        // RX audio state, the draft log entry, heard stations, cycle stats and the stop flag
        // travel as one ExperienceState; refreshStatus keys on its summary, stats, draft and
        // suspended items.
        ExperienceState experience = new ExperienceState(rxAudio, draft, heard, stats, halted);
        // snapshotMs is read after most other values, and the CQ delay above is measured against
        // it.
        return new StatusPanelSnapshot(qso, queuedSpot, target, readiness, transmitAllowed, capability, slot, cycleRunning,
                snapshotMs, autoMode, catConnected, transmitEnabled, gateOpen, transmitting, keyedIdle, timingSource,
                timingAtMs, hunterActive, stopReason, hunterSinceMs, hunterStatus, hunterStations, busy, targetCall,
                sessionIdle, qsoState, parity, messageText, preparedCallText, preparedTextValue, progress, preparedAtMs,
                summary, retries, period, messageList, pending, cqParity, cqMessage, watchdog, attempts, cqDelay,
                location, distanceText, targetInfo, units, experience);
    }

    /**
     * The TX policy: a transmission may key while the operator's TX is enabled (no safety inhibit
     * on the TX controller) and the TX controller was not told to stop.
     */
    private boolean transmitAllowed() {
        // isTransmitEnabled is checked first; a null TX controller disallows transmission.
        TxController control = ((CqTransmitBridge) rootLayout).host.bridge.activity.txController;
        return ((CqTransmitBridge) rootLayout).host.isTransmitEnabled() && control != null && !control.stopRequested;
    }

    /**
     * What the station can transmit now. Blocked without a CAT radio, while the TX controller is
     * stopped or while the coordinator's safety gate is active; limited while the gate keeps a
     * reason without being active (a retry the operator has to settle); ready otherwise. The
     * window is the TX permit of the next slot of the chosen CQ parity (null without a parity).
     */
    private TxCapability txCapability(FtMode mode) {
        TxAudioHost host = ((CqTransmitBridge) rootLayout).host;
        MainActivityBridge bridge = host.bridge;
        int parityIndex = bridge.currentSlot();
        SlotWindow window = null;
        // The window is computed before any check, so every returned capability carries the permit
        // for the next slot of the chosen parity, blocked ones included. transmitGeneration
        // supplies that slot's start at the bridge's current time.
        if (mode != null && parityIndex >= 0) {
            long slotStart = BelletoUtils.transmitGeneration(mode, OperatorId.values()[parityIndex], bridge.nowMillis());
            window = SchedulerSupport.createTransmitPermit(mode, slotStart, TimeSlotMode.ROUTINE);
        }
        // The checks run in order: CAT, then the stop flag, then the gate. A missing radio is
        // therefore reported even when TX is also stopped.
        if (!host.isCatConnected()) {
            return new TxCapability(TxCapability.BLOCKED, "radio setup needed", window);
        }
        TxController control = bridge.activity.txController;
        if (control == null || control.stopRequested) {
            return new TxCapability(TxCapability.BLOCKED, "TX stopped", window);
        }
        StatusSnapshot2 gate = ((TxCoordinator) audioSection).status;
        boolean inhibited;
        String reason;
        // active and message are read together under the gate's lock, so the reason matches the
        // flag.
        synchronized (gate) {
            inhibited = gate.active;
            reason = gate.message;
        }
        if (inhibited) {
            // An inhibited gate with an empty reason reports "TX inhibited".
            return new TxCapability(TxCapability.BLOCKED, reason.isEmpty() ? "TX inhibited" : reason, window);
        }
        if (!reason.isEmpty()) {
            return new TxCapability(TxCapability.LIMITED, reason, window);
        }
        return new TxCapability(TxCapability.READY, "", window);
    }

    /**
     * The operating readiness the panel lists: the radio (CAT), time and location (whether the
     * clock is verified or on a trusted source) and log storage (QSOs still to be committed).
     */
    private ReadinessSummary readinessReport() {
        TxAudioHost host = ((CqTransmitBridge) rootLayout).host;
        ArrayList<ReadinessEntry> entries = new ArrayList<>();
        boolean catConnected = host.isCatConnected();
        // Statuses follow the names refreshStatus gives them: 1 READY, 2 WARNING, 3 BLOCKED.
        // Subsystems are 1 RADIO, 2 TIME_LOCATION and 4 LOG_STORAGE. A missing radio blocks, while
        // unverified time and pending logs only warn.
        entries.add(new ReadinessEntry(1, catConnected ? 1 : 3, catConnected ? "CAT connected" : "radio setup needed"));
        ClockController clock = host.bridge.activity.clockHolder.service;
        boolean trusted = clock.isVerified() || clock.clock.currentFix().authority.isTrusted();
        entries.add(new ReadinessEntry(2, trusted ? 1 : 2, trusted ? "time verified" : "time not verified"));
        DecodeQueue logStore = (DecodeQueue) catDevice;
        int pendingLogs;
        // The pending count is read under the log queue's lock.
        synchronized (logStore) {
            pendingLogs = logStore.pending.size();
        }
        entries.add(new ReadinessEntry(4, pendingLogs > 0 ? 2 : 1,
                pendingLogs > 0 ? "log commit pending " + pendingLogs : "log saved"));
        return new ReadinessSummary(entries);
    }

    public void refreshDecodeList() {
        DecodePublisher publisher = (DecodePublisher) swrSection;
        // Until a decode publisher is attached nothing happens, not even pruning.
        if (publisher == null) {
            return;
        }
        TrafficFilter filter = (TrafficFilter) ((LocalCacheStore) publisher.selection).delegate;
        String callsign = ((CqTransmitBridge) rootLayout).host.bridge.activity.stationProfile.callsign();
        String autoHiddenCall = ((QsoSession) setupTitle).targetCall();
        long nowForMaintenance = ((CqTransmitBridge) rootLayout).host.bridge.nowMillis();
        ((SpotTracker) style).pruneOlderThan(nowForMaintenance);

        // The state key covers the root view's identity, the screen width and height raised to at
        // least 320 and 480 dp, the landscape flag (orientation 2), the filter, the slot mode, the
        // dial frequency, the hidden call, the own call and grid, the grid source, the UI revision
        // and the minute number. The minute makes the key change at least once a minute; at
        // 125,000 ms it is 2.
        StringBuilder stateKey = new StringBuilder(256)
            .append(System.identityHashCode(((CqTransmitBridge) rootLayout).host.bridge.activity.views.root)).append('|')
            .append(Math.max(320, ((MainPanelController) ((CqTransmitBridge) rootLayout).host.bridge.activity.controllers.panelController).host.activity.views.layoutMetrics.context.getResources().getConfiguration().screenWidthDp)).append('|')
            .append(Math.max(480, ((MainPanelController) ((CqTransmitBridge) rootLayout).host.bridge.activity.controllers.panelController).host.activity.views.layoutMetrics.context.getResources().getConfiguration().screenHeightDp)).append('|')
            .append(((CqTransmitBridge) rootLayout).host.bridge.activity.getResources().getConfiguration().orientation == 2).append('|')
            .append(filter).append('|').append(((CqTransmitBridge) rootLayout).currentSlot()).append('|')
            .append(((CqTransmitBridge) rootLayout).host.bridge.dialFrequencyHz()).append('|').append(autoHiddenCall).append('|')
            .append(callsign).append('|').append(((CqTransmitBridge) rootLayout).host.bridge.activity.stationProfile.grid()).append('|')
            .append(((CqTransmitBridge) rootLayout).host.bridge.activity.station.gridSource()).append('|').append(((CqTransmitBridge) rootLayout).host.bridge.activity.uiRevision).append('|')
            .append(nowForMaintenance / 60_000L).append('|');
        PskPresentation focus = ((CqTransmitBridge) rootLayout).host.bridge.activity.psk.presentation;
        int pskMode;
        // The PSK presentation mode is read under its own lock and appended as a number.
        synchronized (focus) {
            pskMode = focus.mode;
        }
        StringBuilder withPsk = stateKey.append((long) pskMode).append('|');
        QsoCompletionController qsoCompletion = (QsoCompletionController) ((CqTransmitBridge) rootLayout).host.bridge.activity.txSession.completion;
        if (qsoCompletion != null) {
            Iterator iterator = Collections.EMPTY_LIST.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                Diagnostics.report();
                return;
            }
        }
        StringBuilder withPreferences = withPsk.append("|");
        QsoQueueManager stations = (QsoQueueManager) settingsLayout;
        StationPreferences preferences;
        // The preferences reference is taken under the station queue's lock, then listed under the
        // preferences' own lock, so a concurrent edit cannot interleave with the listing.
        synchronized (stations) {
            preferences = stations.preferences;
        }
        String serializedPreferences;
        synchronized (preferences) {
            // The listing begins with a V1 line. It then writes one tab-separated line for a
            // non-empty label, for each favorite, for each score and for each hidden entry, with
            // names passed through StationPreferences.escape. Any preference change therefore
            // changes preferenceKey and, with it, the publish key.
            StringBuilder serialized = new StringBuilder("V1\n");
            if (!((String) preferences.label).isEmpty()) {
                serialized.append("L\t");
                serialized.append(StationPreferences.escape((String) preferences.label));
                serialized.append('\n');
            }
            for (String favorite : (HashSet<String>) preferences.favorites) {
                serialized.append("F\t");
                serialized.append(StationPreferences.escape(favorite));
                serialized.append('\n');
            }
            for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) preferences.scores).entrySet()) {
                serialized.append("S\t");
                serialized.append(StationPreferences.escape((String) entry.getKey()));
                serialized.append('\t');
                serialized.append(entry.getValue());
                serialized.append('\n');
            }
            for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) preferences.hidden).entrySet()) {
                serialized.append("H\t");
                serialized.append(StationPreferences.escape((String) entry.getKey()));
                serialized.append('\t');
                serialized.append(entry.getValue());
                serialized.append('\n');
            }
            serializedPreferences = serialized.toString();
        }
        String preferenceKey = withPreferences.append(serializedPreferences).toString();
        StringBuilder publishKeyBuilder = new StringBuilder();
        SpotTracker tracker = (SpotTracker) style;
        long trackerRevision;
        // The tracker's version is read under its lock, so a change in tracked spots changes the
        // key.
        synchronized (tracker) {
            trackerRevision = tracker.version;
        }
        StringBuilder withTracker = publishKeyBuilder.append(trackerRevision).append("|");
        QsoQueueManager revisionSource = (QsoQueueManager) settingsLayout;
        long stationsRevision;
        synchronized (revisionSource) {
            stationsRevision = revisionSource.revision;
        }
        // The publish key is the tracker version, the station revision, the RX audio running flag
        // and then the preference key, which already holds the state key; it starts like
        // "17|42|rxAudio:true|".
        String publishKey = withTracker.append(stationsRevision).append("|rxAudio:")
            .append(((CqTransmitBridge) rootLayout).host.bridge.activity.rigPoller.state().running).append("|")
            .append(preferenceKey).toString();
        DecodePublisher publisher2 = (DecodePublisher) swrSection;
        // The supplier is created here but only asked for its FilterSpec once the key has changed.
        SnapshotSupplier snapshotSupplier = new SnapshotSupplier(this, filter, autoHiddenCall, callsign, nowForMaintenance, preferenceKey);
        // An unchanged publish key ends the refresh before any grouping or filtering is done.
        if (publishKey.equals((String) publisher2.lastKey)) {
            return;
        }

        // The spec is read once into locals: label is the own call, groups maps decode keys to
        // watch states, createdAt is the current slot start, filter the mode, range the band,
        // active the RX audio flag, mode the traffic filter, callsigns the RX windows and bands
        // the loose candidates.
        FilterSpec snapshot = (FilterSpec) snapshotSupplier.get();
        TrafficFilter filter1 = TrafficFilter.ALL;
        CallType cq = CallType.CQ;
        String myCallsign = snapshot.label;
        Map watchedStates = snapshot.groups;
        long currentSlotStartMs = snapshot.createdAt;
        FtMode currentFtMode = snapshot.filter;
        Band currentBand = snapshot.range;
        boolean rxAudioAvailable = snapshot.active;
        TrafficFilter decodeFilter = snapshot.mode;
        List windows = snapshot.callsigns;
        ArrayList groupMembers = new ArrayList<>();
        // Window entries join the list when band and mode match, a null on either side counting as
        // a match, and when isWithinWindow accepts the window's start against the current slot
        // start.
        for (SpotWindow window : (List<SpotWindow>) windows) {
            if (window == null) {
                continue;
            }
            long windowStartMs = window.startMs;
            FtMode windowMode = window.mode;
            Band windowBand = window.band;
            boolean sameBand = currentBand == null || windowBand == null || windowBand == currentBand;
            boolean sameMode = currentFtMode == null || windowMode == null || windowMode == currentFtMode;
            if (sameBand && sameMode && AdifParser.isWithinWindow(windowStartMs, currentSlotStartMs)) {
                for (Candidate candidateValue : (List<Candidate>) window.candidates) {
                    if (candidateValue == null) {
                        continue;
                    }
                    long groupedSlotStartMs;
                    if (windowMode == null) {
                        groupedSlotStartMs = windowStartMs;
                    } else {
                        // Aligns the slot start down to the mode's period: with 15,000 ms,
                        // 1,000,007,500 gives floorDiv 66,667 and so 1,000,005,000. floorDiv
                        // rounds toward minus infinity, so negative starts also align down. A
                        // window without a mode keeps its start.
                        long floorDiv = Math.floorDiv(windowStartMs, windowMode.periodMs);
                        groupedSlotStartMs = windowMode.periodMs * floorDiv;
                    }
                    groupMembers.add(new DecodeEntry(candidateValue, windowMode, groupedSlotStartMs));
                }
            }
        }
        // Loose candidates go through the same band, mode and window tests and the same alignment,
        // using their own start, mode and band in place of a window's.
        for (Candidate candidateValue : (List<Candidate>) snapshot.bands) {
            if (candidateValue == null) {
                continue;
            }
            long candidateStartMs = candidateValue.startMs;
            FtMode candidateMode = candidateValue.mode;
            Band candidateBand = candidateValue.band;
            boolean sameBand = currentBand == null || candidateBand == null || candidateBand == currentBand;
            boolean sameMode = currentFtMode == null || candidateMode == null || candidateMode == currentFtMode;
            if (sameBand && sameMode) {
                if (!AdifParser.isWithinWindow(candidateStartMs, currentSlotStartMs)) {
                    continue;
                }
                if (candidateMode != null) {
                    long floorDiv = Math.floorDiv(candidateStartMs, candidateMode.periodMs);
                    candidateStartMs = candidateMode.periodMs * floorDiv;
                }
                groupMembers.add(new DecodeEntry(candidateValue, candidateMode, candidateStartMs));
            }
        }
        // Sorting comes before the window cap, so the sort order decides which windows are kept.
        groupMembers.sort(new Orderings(5));
        // Keeps at most 20 distinct RX windows, in sorted order.
        AbstractCollection selectedWindows = new LinkedHashSet<>();
        ArrayList filtered = new ArrayList<>();
        for (Object item : groupMembers) {
            DecodeEntry member = (DecodeEntry) item;
            // A new window is refused once 20 are selected, but decodes of an already selected
            // window are always kept. The window is recorded before the filter runs, so a window
            // whose decodes all fail the filter still counts toward the 20.
            if (!selectedWindows.contains(member.window) && selectedWindows.size() >= 20) {
                continue;
            }
            selectedWindows.add(member.window);
            Candidate candidate = member.candidate;
            String callsign1 = snapshot.title;
            String autoHiddenCall1 = snapshot.subtitle;
            Set favoriteCalls = snapshot.modes;
            Set parks = snapshot.regions;
            Set summits = snapshot.tags;
            Set watchedKeys = snapshot.groupKeys;
            CallType callType = candidate.callType;
            boolean ownDecode = candidate.own;
            String decodeReceiver = candidate.receiver;
            String decodeSender = candidate.sender;
            boolean matches;
            // break accept leaves both labelled blocks through matches = true; break decided skips
            // that line with matches already set. The ALL filter falls straight through to true,
            // and so does a decode whose receiver matches a non-empty autoHiddenCall from the
            // spec.
            decided: {
                accept: {
                    if (decodeFilter != filter1) {
                        String sender = ActivationUtils.trimUpper(decodeSender);
                        String currentCallsign = ActivationUtils.trimUpper(callsign1);
                        String autoHiddenCall2 = ActivationUtils.trimUpper(autoHiddenCall1);
                        String receiver = ActivationUtils.trimUpper(decodeReceiver);
                        if (autoHiddenCall2.isEmpty() || !BelletoUtils.callsignsMatch(autoHiddenCall2, receiver)) {
                            // WATCHED rejects own decodes and any decode whose key is not among
                            // the watched keys; a decode that passes falls through to true.
                            if (decodeFilter == TrafficFilter.WATCHED) {
                                if (ownDecode || watchedKeys == null || !watchedKeys.contains(DecodeKeys.keyOf(candidate))) {
                                    matches = false;
                                    break decided;
                                }
                            } else if (decodeFilter == TrafficFilter.POTA_SOTA) {
                                // POTA_SOTA needs the sender or the receiver in the parks set or
                                // in the summits set.
                                if (!CommonUtils.containsEither(parks, sender, receiver)
                                        && !CommonUtils.containsEither(summits, sender, receiver)) {
                                    matches = false;
                                    break decided;
                                }
                            } else {
                                // POTA and SOTA decide directly from their matching set.
                                if (decodeFilter == TrafficFilter.POTA) {
                                    matches = CommonUtils.containsEither(parks, sender, receiver);
                                    break decided;
                                }
                                if (decodeFilter == TrafficFilter.SOTA) {
                                    matches = CommonUtils.containsEither(summits, sender, receiver);
                                    break decided;
                                }
                                // Under the remaining filters own decodes skip the switch and
                                // pass. For other decodes the filter's ordinal decides: 1 accepts
                                // only CQ, 6 accepts a sender or receiver matching the own call, 8
                                // applies the combined test below, 2 to 5 and 7 reject, and any
                                // other ordinal accepts.
                                if (!ownDecode) {
                                    reject: switch (decodeFilter.ordinal()) {
                                        case 1:
                                            if (callType == cq) {
                                                break accept;
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 7:
                                            break;
                                        case 6:
                                            if (!currentCallsign.isEmpty()
                                                    && (BelletoUtils.callsignsMatch(currentCallsign, sender)
                                                        || BelletoUtils.callsignsMatch(currentCallsign, receiver))) {
                                                break accept;
                                            }
                                            break;
                                        case 8:
                                            {
                                                // Ordinal 8 accepts a CQ, a decode sent by the own
                                                // station, a decode addressed to autoHiddenCall, or
                                                // a decode whose sender matches any favorite call.
                                                if (callType == cq) {
                                                    break accept;
                                                }
                                                String currentStation = ActivationUtils.trimUpper(callsign1);
                                                if (!currentStation.isEmpty()
                                                        && BelletoUtils.callsignsMatch(currentStation, decodeSender)) {
                                                    break accept;
                                                }
                                                String call = ActivationUtils.trimUpper(autoHiddenCall1);
                                                if (!call.isEmpty() && BelletoUtils.callsignsMatch(call, decodeReceiver)) {
                                                    break accept;
                                                }
                                                String currentCall = ActivationUtils.trimUpper(autoHiddenCall1);
                                                if (!currentCall.isEmpty()
                                                        && BelletoUtils.callsignsMatch(currentCall, decodeReceiver)) {
                                                    break accept;
                                                }
                                                String senderCall = ActivationUtils.trimUpper(decodeSender);
                                                if (!senderCall.isEmpty() && favoriteCalls != null) {
                                                    Iterator iterator = favoriteCalls.iterator();
                                                    // Walks the favorites until one matches, which
                                                    // accepts. If the iterator runs out, break reject
                                                    // leaves the switch and matches is set to false.
                                                    do {
                                                        if (!iterator.hasNext()) {
                                                            break reject;
                                                        }
                                                    } while (!BelletoUtils.callsignsMatch(senderCall, (String) iterator.next()));
                                                    break accept;
                                                }
                                                break;
                                            }
                                        default:
                                            break accept;
                                    }
                                    matches = false;
                                    break decided;
                                }
                            }
                        }
                    }
                }
                matches = true;
            }
            if (matches) {
                filtered.add(member);
            }
        }

        // Counts over the filtered decodes: own decodes count only as own. Every other decode adds
        // to the priority count when flagged, and to exactly one of CQ, directed or other.
        int cqCount = 0;
        int directedCount = 0;
        int otherCount = 0;
        int priorityCount = 0;
        int ownCount = 0;
        for (Object item : filtered) {
            Candidate candidate = ((DecodeEntry) item).candidate;
            if (candidate.own) {
                ownCount++;
                continue;
            }
            if (candidate.isPriority()) {
                priorityCount++;
            }
            CallType callType = candidate.callType;
            if (callType == cq) {
                cqCount++;
                continue;
            }
            if (callType == CallType.DIRECTED) {
                directedCount++;
                continue;
            }
            otherCount++;
        }

        // The header row carries "ALL DECODES" under the ALL filter and "FILTERED DECODES" under
        // any other, together with the total and the per-type counts.
        String title = decodeFilter == filter1 ? "ALL DECODES" : "FILTERED DECODES";
        int capacity = selectedWindows.size() + filtered.size() + 1;
        ArrayList spotEntries = new ArrayList<>(capacity);
        spotEntries.add(new SpotEntry(0, -9223372036854775807L, title, null, Collections.EMPTY_LIST, filtered.size(),
                cqCount, directedCount, otherCount, priorityCount, ownCount));
        // Missing RX audio adds a notice row whether or not any decodes matched.
        if (!rxAudioAvailable) {
            spotEntries.add(SpotEntry.message(1, "RX audio unavailable \u00b7 open Radio setup"));
        }
        if (filtered.isEmpty()) {
            if (rxAudioAvailable) {
                String noMatch = decodeFilter == filter1 ? "No decodes" : "No decodes match ".concat(decodeFilter.label);
                // With no RX windows the row asks to wait. Otherwise it states the spec's window
                // count rather than the kept windows, as in "No decodes in the last 3 RX windows",
                // or "RX window" when the count is 1.
                spotEntries.add(SpotEntry.message(1,
                        windows.isEmpty() ? "Waiting for first RX window"
                        : new StringBuilder(noMatch).append(" in the last ").append(windows.size()).append(" RX ")
                        .append(windows.size() == 1 ? "window" : "windows").toString()));
            }
        } else {
            // A heading row comes before the decode rows, which keep the filtered order.
            spotEntries.add(SpotEntry.message(2, "DECODES"));
            WindowKey previous = null;
            for (Object item : filtered) {
                DecodeEntry member = (DecodeEntry) item;
                // The parity letter appears only on the first row of a window, and only when that
                // window's mode is known. It is E when parityOf returns OperatorId.EVEN for the
                // slot number and O for any other result.
                boolean newWindow = !(previous != null && previous.equals(member.window));
                Candidate candidate = member.candidate;
                previous = member.window;
                String parity;
                FtMode previousMode;
                if (newWindow && (previousMode = previous.mode) != null) {
                    parity = BelletoUtils.parityOf(Math.floorDiv(previous.startMs, previousMode.periodMs)) == OperatorId.EVEN ? "E" : "O";
                } else {
                    parity = "";
                }
                // Each row carries the decode's watch states, or an empty list when its key has
                // none.
                spotEntries.add(SpotEntry.decode(candidate, parity,
                        (List) watchedStates.getOrDefault(DecodeKeys.keyOf(member.candidate), Collections.EMPTY_LIST)));
            }
        }

        // The signature is kept apart from the publish key and lists every kept decode's window
        // and fields. Its capacity is estimated at 112 characters per decode plus the call's
        // length plus 128.
        int baseCapacity = myCallsign.length() + 128;
        StringBuilder out = new StringBuilder(filtered.size() * 112 + baseCapacity);
        out.append(myCallsign);
        out.append("|rxAudio:");
        out.append(rxAudioAvailable);
        out.append("|windows:");
        out.append(windows.size());
        for (Object item : filtered) {
            DecodeEntry member = (DecodeEntry) item;
            Candidate candidate = member.candidate;
            out.append("|W:");
            WindowKey windowKey = member.window;
            FtMode windowMode = windowKey.mode;
            out.append(new StringBuilder().append(windowMode == null ? "UNKNOWN" : windowMode.name()).append(":")
                    .append(windowKey.startMs).toString());
            out.append("|D:");
            String sender = candidate.sender;
            out.append(candidate.mode);
            out.append(':');
            out.append(candidate.startMs);
            out.append(':');
            // Frequency and time offset go in as their raw double bits, so the text changes
            // exactly when the stored double does.
            out.append(Double.doubleToLongBits(candidate.frequencyHz));
            out.append(':');
            out.append(Double.doubleToLongBits(candidate.timeOffset));
            out.append(':');
            out.append(candidate.snr);
            out.append(':');
            out.append(candidate.callType);
            out.append(':');
            out.append(candidate.country);
            out.append(':');
            out.append(candidate.worked);
            out.append(':');
            out.append(candidate.own);
            out.append(':');
            out.append(candidate.band);
            out.append(':');
            out.append(sender);
            out.append(':');
            out.append(candidate.receiver);
            out.append(':');
            out.append(candidate.text);
            out.append(":watch=");
            out.append(watchedStates.getOrDefault(DecodeKeys.keyOf(candidate), Collections.EMPTY_LIST));
            // A non-empty reference label found for the trimmed, upper-cased sender adds an R
            // segment, so a new park or summit label changes the signature.
            String referenceLabel = (String) snapshot.extras.get(ActivationUtils.trimUpper(sender));
            if (referenceLabel != null && !referenceLabel.isEmpty()) {
                out.append("|R:");
                out.append(referenceLabel);
            }
        }
        String signature = out.toString();
        filtered.size();
        List afterSnapshot = Collections.unmodifiableList(new ArrayList<>(spotEntries));
        // lastKey is stored before the signature check, so the next call with the same inputs
        // stops at the key check even when nothing was delivered.
        publisher2.lastKey = publishKey;
        // Only a changed signature reaches the list; an equal signature leaves the displayed rows
        // as they are.
        if (!signature.equals((String) publisher2.lastSignature)) {
            publisher2.lastSignature = signature;
            // The list goes to the activity's decode list; its touch-hold window parks it.
            QrzLogbookPanel deliverer = ((CqTransmitBridge) rootLayout).host.bridge.activity.ui.decodePanel;
            MultiViewAdapter rows = (MultiViewAdapter) deliverer.qrzService;
            ArrayList copy;
            if (afterSnapshot == null) {
                copy = new ArrayList<>();
            } else {
                copy = new ArrayList<>(afterSnapshot);
            }
            // While the list is being interacted with, the update is parked instead of applied.
            // DispatchRunnable4 kind 18 applies the parked copy once the hold ends.
            if (((TimeoutState) deliverer.model).isValidAt(Clocks.elapsedMillis())) {
                // While the list is held only the newest parked copy is kept, replacing any
                // earlier one.
                rows.extra = copy;
                return;
            }
            // A direct apply clears any parked copy first.
            rows.extra = null;
            rows.replaceItems(copy);
        }
    }

    public void refreshStatus() {
        // Nothing happens until a status panel is attached.
        if ((StatusPanel) rxAudioSection == null) {
            return;
        }
        // The snapshot is built on every call, before the signature can show whether anything
        // changed.
        StatusPanelSnapshot snapshot = snapshot();
        MainActivityBridge panelHost = ((MainPanelController) ((CqTransmitBridge) rootLayout).host.bridge.activity.controllers.panelController).host;
        LotwBackupStore screen = panelHost.activity.views.layoutMetrics;
        boolean multiWindow = panelHost.isMultiWindow();
        int heightDp = Math.max(480, screen.context.getResources().getConfiguration().screenHeightDp);
        boolean compact;
        // The layout is full only in a single window at least 760 dp high: 800 dp in a single
        // window is full, while 700 dp, or any height in multi-window, is compact. The height is
        // floored at 480 dp, as in the key.
        if (!multiWindow && heightDp >= 760) {
            compact = false;
        } else {
            compact = true;
        }
        StringBuilder detail = new StringBuilder();
        AppSupport qso = snapshot.qso;
        TxCapability capability = snapshot.capability;
        // The state key collects the readings that change the panel: screen shape, cycle, slot and
        // frequency, the radio session line, CAT, TX status and session holder, the RX path,
        // decoder backlog, keying, the CQ worker, the hunter, CQ settings, the QSO summary, logs,
        // clock, station, capability, RX quality, the gate, the prepared transmission and the
        // stations.
        StringBuilder stateKey = new StringBuilder(512);
        stateKey.append(System.identityHashCode(((CqTransmitBridge) rootLayout).host.bridge.activity.views.root));
        stateKey.append('|');
        stateKey.append(Math.max(320,
                ((MainPanelController) ((CqTransmitBridge) rootLayout).host.bridge.activity.controllers.panelController).host.activity.views.layoutMetrics.context.getResources().getConfiguration().screenWidthDp));
        stateKey.append('|');
        stateKey.append(Math.max(480,
                ((MainPanelController) ((CqTransmitBridge) rootLayout).host.bridge.activity.controllers.panelController).host.activity.views.layoutMetrics.context.getResources().getConfiguration().screenHeightDp));
        stateKey.append('|');
        stateKey.append(compact);
        stateKey.append('|');
        stateKey.append(((CycleController) lowerSection).isRunning());
        stateKey.append('|');
        stateKey.append(((CqTransmitBridge) rootLayout).currentSlot());
        stateKey.append('|');
        stateKey.append(((CqTransmitBridge) rootLayout).host.bridge.dialFrequencyHz());
        stateKey.append('|');
        stateKey.append(((CqTransmitBridge) rootLayout).host.bridge.distanceFormatter());
        stateKey.append('|');
        // The radio runtime is the activity's radio session: its state line.
        RadioSession radioSession = ((CqTransmitBridge) rootLayout).host.bridge.activity.radioSession;
        // A missing radio session keys as empty.
        stateKey.append(radioSession == null ? "" : radioSession.describe());
        stateKey.append('|');
        stateKey.append(((CqTransmitBridge) rootLayout).host.isCatConnected());
        stateKey.append('|');
        stateKey.append(((CqTransmitBridge) rootLayout).host.bridge.activity.txStatus.message);
        stateKey.append('|');
        stateKey.append(((SessionHolder) ((CqTransmitBridge) rootLayout).host.bridge.activity.txSession.holder).state);
        stateKey.append('|');
        String state;
        // The RX path's numeric state is keyed by name, 1 READY through 6 DEGRADED, with "null"
        // for any other value; its recovered flag follows.
        switch (((CqTransmitBridge) rootLayout).rxPathState().state) {
            case 1:
                state = "READY";
                break;
            case 2:
                state = "TRANSMITTING";
                break;
            case 3:
                state = "WAITING_FOR_RADIO_RX";
                break;
            case 4:
                state = "WAITING_FOR_CAPTURE";
                break;
            case 5:
                state = "SETTLING";
                break;
            case 6:
                state = "DEGRADED";
                break;
            default:
                state = "null";
                break;
        }
        stateKey.append(state);
        stateKey.append(':');
        stateKey.append(((CqTransmitBridge) rootLayout).rxPathState().recovered);
        stateKey.append('|');
        stateKey.append(((SessionHolder) ((CqTransmitBridge) rootLayout).host.bridge.activity.txSession.holder).txMarginMs);
        stateKey.append('|');
        Decoder decoder = ((CqTransmitBridge) rootLayout).host.bridge.activity.decoder;
        // A missing decoder keys as zero queued and zero dropped.
        stateKey.append(decoder == null ? 0 : decoder.executor.getQueue().size());
        stateKey.append(':');
        Decoder dropCounter = ((CqTransmitBridge) rootLayout).host.bridge.activity.decoder;
        stateKey.append(dropCounter == null ? 0L : dropCounter.droppedCount.get());
        stateKey.append('|');
        stateKey.append(((CqTransmitBridge) rootLayout).host.bridge.activity.decodeGeneration);
        stateKey.append('|');
        stateKey.append(((TxCoordinator) audioSection).worker.running);
        stateKey.append('|');
        // The keying summary is the phase name followed by the reason, so every phase move or new
        // reason changes the key.
        stateKey.append(((CqTransmitBridge) rootLayout).host.bridge.activity.txController.keying.summary());
        stateKey.append('|');
        stateKey.append(((CqTransmitBridge) rootLayout).host.isTransmitEnabled());
        stateKey.append('|');
        stateKey.append(((TxCoordinator) audioSection).transmitting);
        stateKey.append(':');
        // The transmitting flag, the completed CQ calls and the worker's last message share one
        // segment.
        stateKey.append(((TxCoordinator) audioSection).worker.completedCalls);
        stateKey.append(':');
        stateKey.append(((TxCoordinator) audioSection).worker.lastMessage);
        stateKey.append('|');
        stateKey.append(((TxCoordinator) audioSection).worker.state.station);
        stateKey.append(':');
        stateKey.append(snapshot.timingAtMs);
        stateKey.append("|hunter:");
        String hunterKey;
        // Without a hunter the hunter key is empty; otherwise it holds the running flag, status,
        // queued calls, stop reason name and start time.
        if (((CqTransmitBridge) rootLayout).host.bridge.hunterSession() == null) {
            hunterKey = "";
        } else {
            Hunter hunter = ((CqTransmitBridge) rootLayout).host.bridge.hunterSession();
            StringBuilder hunterBuilder = new StringBuilder().append(hunter.running).append(":").append(hunter.status).append(":")
                    .append(hunter.getQueuedCalls()).append(":");
            String stopReason;
            // Stop reasons 1 to 9 are keyed by name, any other value as "null"; 1 is also the
            // value snapshot reports when there is no hunter.
            switch (hunter.stopReason) {
                case 1:
                    stopReason = "NONE";
                    break;
                case 2:
                    stopReason = "OPERATOR";
                    break;
                case 3:
                    stopReason = "START_UNAVAILABLE";
                    break;
                case 4:
                    stopReason = "CONTEXT_CHANGED";
                    break;
                case 5:
                    stopReason = "STATE_UNAVAILABLE";
                    break;
                case 6:
                    stopReason = "CANDIDATES_UNAVAILABLE";
                    break;
                case 7:
                    stopReason = "CANCELLATION_FAILED";
                    break;
                case 8:
                    stopReason = "SESSION_LIMIT";
                    break;
                case 9:
                    stopReason = "ONE_STATION";
                    break;
                default:
                    stopReason = "null";
                    break;
            }
            hunterKey = hunterBuilder.append(stopReason).append(":").append(hunter.sinceMs).toString();
        }
        stateKey.append(hunterKey);
        stateKey.append("|cq:");
        stateKey.append(snapshot.cqMessage);
        stateKey.append(':');
        stateKey.append(snapshot.cqParity);
        stateKey.append(':');
        stateKey.append(((CqTransmitBridge) rootLayout).host.bridge.cqActive());
        stateKey.append(':');
        // The same watchdog value as the snapshot's, read again from preferences.
        stateKey.append(RuntimeServiceHub.clamp(((SharedPreferences) ((CqTransmitBridge) rootLayout).host.bridge.activity.settingsStore.preferences)
                .getInt("cq_watchdog", 20), 1, 100));
        stateKey.append(':');
        stateKey.append(((CqTransmitBridge) rootLayout).host.cqStatus());
        stateKey.append('|');
        stateKey.append(((QsoSession) setupTitle).describe(((CqTransmitBridge) rootLayout).host.bridge.txPeriod()));
        stateKey.append('|');
        DecodeQueue logStore = (DecodeQueue) catDevice;
        int queuedLogs;
        synchronized (logStore) {
            queuedLogs = logStore.pending.size();
        }
        stateKey.append(queuedLogs);
        stateKey.append("|clock:");
        ClockController clockService = ((CqTransmitBridge) rootLayout).host.bridge.activity.clockHolder.service;
        TimeCandidate fix = clockService.clock.currentFix();
        // The clock segment holds the fix authority, the verified flag, the GNSS wait, the network
        // and GNSS time flags, whether an Android time request is pending, and the offset.
        stateKey.append(new StringBuilder().append(fix.authority).append(":").append(clockService.isVerified()).append(":")
                .append(clockService.isWaitingForGnss()).append(":").append(clockService.hasNetworkTime()).append(":")
                .append(clockService.hasGnssTime()).append(":").append(clockService.androidTime.pending != null)
                .append(":").append(clockService.offsetMs()).toString());
        stateKey.append('|');
        // The station context is keyed by what it holds: activation, call, grid and reference.
        StationContext station = ((CqTransmitBridge) rootLayout).host.bridge.stationContext();
        // A missing station context keys as "-".
        stateKey.append(station == null ? "-" : station.activation + ":" + station.call + ":" + station.grid + ":" + station.reference);
        stateKey.append(':');
        // Capability state and summary, followed by the TX window bounds, or "-" when there is no
        // window.
        StringBuilder capabilityKey = new StringBuilder().append(capability.state).append(":").append(capability.summary()).append(":");
        SlotWindow txWindow = capability.window;
        stateKey.append(capabilityKey.append(txWindow == null ? "-" : txWindow.start + ":" + txWindow.end).toString());
        // Each pending log adds its callsign, band, time and status name, 1 PENDING through 4
        // DISCARDING.
        for (PendingLog pendingLog : (List<PendingLog>) ((DecodeQueue) this.catDevice).pendingEntries()) {
            stateKey.append("|pending:");
            stateKey.append(pendingLog.entry.callsign);
            stateKey.append(':');
            stateKey.append(pendingLog.band);
            stateKey.append(':');
            stateKey.append(pendingLog.timeMs);
            stateKey.append(':');
            int pendingStatus = pendingLog.status;
            stateKey.append(pendingStatus != 1 ? pendingStatus != 2 ? pendingStatus != 3 ? pendingStatus != 4 ? "null" : "DISCARDING" : "SAVED" : "SAVING"
                    : "PENDING");
        }
        // RX quality is assessed over three slot periods, 45,000 ms at a 15,000 ms period. No note
        // keys as "ok", a trusted note as empty, and any other note as its reason.
        QualityNote rxQuality = ((SpotTracker) style).assessWindow(((CqTransmitBridge) rootLayout).host.bridge.nowMillis(),
                ((CqTransmitBridge) rootLayout).currentSlot().periodMs * 3L);
        stateKey.append("|rxQuality:");
        stateKey.append(rxQuality == null ? "ok" : rxQuality.trusted ? "" : "RX window not trusted: ".concat(rxQuality.reason));
        stateKey.append("|pskPresentation:");
        PskPresentation psk = ((CqTransmitBridge) rootLayout).host.bridge.activity.psk.presentation;
        int pskMode;
        synchronized (psk) {
            pskMode = psk.mode;
        }
        stateKey.append((long) pskMode);
        stateKey.append("|transmitSafetyGate:");
        // The gate's open flag and its message, the message read under the gate's lock.
        stateKey.append(!((TxCoordinator) audioSection).status.isActive());
        stateKey.append(':');
        StatusSnapshot2 gate = ((TxCoordinator) audioSection).status;
        String gateReason;
        synchronized (gate) {
            gateReason = gate.message;
        }
        stateKey.append(gateReason);
        PreparedQso prepared = ((TxCoordinator) audioSection).slot.getValue();
        // A prepared transmission adds its target, text and start time.
        if (prepared != null) {
            stateKey.append("|prepared:");
            stateKey.append(prepared.target.callsign);
            stateKey.append(':');
            stateKey.append(prepared.message);
            stateKey.append(':');
            stateKey.append(prepared.startTime);
        }
        // Three station segments: the snapshot's two spots and a fresh lookup of the session's
        // current target.
        appendStation(stateKey, (SpotSummary) qso.primary);
        appendStation(stateKey, (SpotSummary) qso.secondary);
        QsoQueueManager stations = (QsoQueueManager) settingsLayout;
        String targetCall = ((QsoSession) setupTitle).targetCall();
        appendStation(stateKey, stations.getSpotSummary(((CqTransmitBridge) rootLayout).currentSlot(),
                ((CqTransmitBridge) rootLayout).host.currentBand(), targetCall));
        // The signature extends the state key with the experience summary, the cycle stats, the
        // station revision read under its lock, the draft summary and the live message.
        StringBuilder withExperience = detail.append(stateKey.toString()).append("|experience:").append((String) snapshot.experience.summary)
                .append("|").append((CycleStats) snapshot.experience.stats).append("|");
        QsoQueueManager revisionSource = (QsoQueueManager) settingsLayout;
        long stationsRevision;
        synchronized (revisionSource) {
            stationsRevision = revisionSource.revision;
        }
        StringBuilder withRevision = withExperience.append(stationsRevision).append("|");
        DraftEntry draft = (DraftEntry) snapshot.experience.draft;
        String stateSignature = withRevision.append(draft == null ? "" : draft.summary()).append("|liveMessage:")
                .append(snapshot.liveMessage).toString();
        // Each suspended item adds its call and reason.
        for (SuspendedItem record : (List<SuspendedItem>) snapshot.experience.suspended) {
            stateSignature = new StringBuilder(stateSignature).append("|suspended:").append(record.callsign).append(':').append(record.reason).toString();
        }
        for (ReadinessEntry entry : (List<ReadinessEntry>) snapshot.readiness.entries) {
            StringBuilder readinessKey = new StringBuilder(stateSignature).append("|readiness:");
            int subsystem = entry.subsystem;
            // Readiness entries are keyed by subsystem name, 1 RADIO through 5 CONNECTIVITY, then
            // by status name, 1 READY, 2 WARNING, 3 BLOCKED, then by detail.
            StringBuilder withSubsystem = readinessKey.append(subsystem != 1
                    ? subsystem != 2
                    ? subsystem != 3 ? subsystem != 4 ? subsystem != 5 ? "null" : "CONNECTIVITY" : "LOG_STORAGE" : "ACTIVATION_REFERENCE"
                    : "TIME_LOCATION" : "RADIO").append(':');
            int status = entry.status;
            stateSignature = withSubsystem.append(status != 1 ? status != 2 ? status != 3 ? "null" : "BLOCKED" : "WARNING" : "READY")
                    .append(':').append(entry.detail).toString();
        }
        // An unchanged signature skips the update. lastStatus starts empty and every signature is
        // non-empty, so the first call always updates.
        if (stateSignature.equals((String) lastStatus)) {
            return;
        }
        // The signature is recorded before the panel update runs, so the same signature is skipped
        // next time even if update throws.
        lastStatus = stateSignature;
        // Health is assessed again at the current time instead of reusing the note keyed above.
        QualityNote health = ((SpotTracker) style).assessWindow(((CqTransmitBridge) rootLayout).host.bridge.nowMillis(),
                ((CqTransmitBridge) rootLayout).currentSlot().periodMs * 3L);
        boolean catConnected = ((CqTransmitBridge) rootLayout).host.isCatConnected();
        boolean rxRunning = ((CqTransmitBridge) rootLayout).host.bridge.activity.rigPoller.state().running;
        // The CAT radio's name and whether it can be keyed come from the model the radio session
        // identified.
        RadioSession catSession = ((CqTransmitBridge) rootLayout).host.bridge.activity.radioSession;
        // Without a radio session the name is empty and the radio cannot transmit.
        String catName = catSession == null ? "" : catSession.getDescriptor().label;
        boolean canTransmit = catSession != null && catSession.getDescriptor().canTransmit;
        RadioStateSnapshot rxState = ((CqTransmitBridge) rootLayout).rxPathState();
        String txUnavailable = ((CqTransmitBridge) rootLayout).host.bridge.activity.txStatus.message;
        ClockState2 clockStatus = ((CqTransmitBridge) rootLayout).host.bridge.activity.clockHolder.service.buildStatus();
        String clockLabel = clockStatus.sourceName;
        // buildStatus reports a GNSS or Android network time authority as panel level 2.
        boolean clockTrusted = clockStatus.authorityLevel == 2;
        Decoder queueSource = ((CqTransmitBridge) rootLayout).host.bridge.activity.decoder;
        int bufferedDecodes = queueSource == null ? 0 : queueSource.executor.getQueue().size();
        Decoder dropSource = ((CqTransmitBridge) rootLayout).host.bridge.activity.decoder;
        long droppedDecodes = dropSource == null ? 0L : dropSource.droppedCount.get();
        long slotMargin = ((SessionHolder) ((CqTransmitBridge) rootLayout).host.bridge.activity.txSession.holder).txMarginMs;
        DecodeQueue pendingStore = (DecodeQueue) catDevice;
        int pendingLogs;
        synchronized (pendingStore) {
            pendingLogs = pendingStore.pending.size();
        }
        StatusPanel panel = (StatusPanel) rxAudioSection;
        ClockController clock = ((CqTransmitBridge) rootLayout).host.bridge.activity.clockHolder.service;
        String timeWarning;
        if (!clock.isVerified() && !clock.clock.currentFix().authority.isTrusted()) {
            if (clock.isWaitingForGnss()) {
                timeWarning = "\u26a0 Waiting for GNSS lock \u00b7 time and location are provisional";
            } else if (clock.isManual()) {
                timeWarning = "\u26a0 Manual UTC active \u00b7 time is not independently verified";
            } else {
                timeWarning = "\u26a0 Automatic UTC unavailable \u00b7 verify or enter time";
            }
        } else {
            timeWarning = "";
        }
        // parts becomes the single status line; any part that needs attention raises warning.
        ArrayList parts = new ArrayList<>();
        boolean warning;
        if (catConnected) {
            StringBuilder catLine = new StringBuilder("CAT ");
            String trimmedName = catName.trim();
            // A connected CAT shows its trimmed name, or "ready"; a radio that cannot key also
            // adds "PTT unavailable" and raises a warning.
            parts.add(catLine.append(!trimmedName.isEmpty() ? trimmedName : "ready").toString());
            if (canTransmit) {
                warning = false;
            } else {
                parts.add("PTT unavailable");
                warning = true;
            }
        } else {
            parts.add("radio setup needed");
            warning = true;
        }
        // Stopped RX audio warns; running audio after a recovery shows "RX recovery clear" without
        // a warning.
        if (!rxRunning) {
            parts.add("RX audio unavailable");
            warning = true;
        } else {
            boolean recovered = rxState.recovered;
            if (recovered) {
                parts.add("RX recovery clear");
            } else {
                String line = rxState.detail;
                // Index 1 means paused for transmit, 2 waiting for radio, 3 restarting, 4
                // settling, and 5 degraded, which keeps the detail text when present. Any other
                // index reads as ready. The snapshot numbers its states from READY = 1, one above
                // these indexes.
                int stateIndex = rxState.state - 1;
                // Example: rxState.state 5 gives index 4 and "RX audio settling", and state 1
                // gives index 0 and "RX path ready". Every line from this branch raises warning,
                // the ready line included.
                if (stateIndex != 1) {
                    if (stateIndex != 2) {
                        if (stateIndex != 3) {
                            if (stateIndex != 4) {
                                if (stateIndex == 5) {
                                    // Degraded keeps the detail text and supplies a default only
                                    // when the detail is empty.
                                    if (line.isEmpty()) {
                                        line = "RX path degraded";
                                    }
                                } else {
                                    line = "RX path ready";
                                }
                            } else if (!recovered) {
                                line = "RX audio settling";
                            } else {
                                line = "RX path ready";
                            }
                        } else {
                            line = "RX audio restarting";
                        }
                    } else {
                        line = "RX path waiting for radio";
                    }
                } else {
                    line = "RX path paused for transmit";
                }
                parts.add(line);
                warning = true;
            }
        }
        String normalized = txUnavailable.trim();
        // A non-blank TX status message is added untrimmed and raises a warning.
        if (!(normalized.isEmpty() ? "" : normalized).isEmpty()) {
            parts.add(txUnavailable);
            warning = true;
        }
        StringBuilder clockLine = new StringBuilder("clock ");
        String trimmedClock = clockLabel.trim();
        // The clock line shows the source name, or "unverified"; an authority level other than 2
        // raises a warning.
        parts.add(clockLine.append(!trimmedClock.isEmpty() ? trimmedClock : "unverified").toString());
        if (!clockTrusted) {
            warning = true;
        }
        boolean blocking;
        // blocking starts true on both branches. Drops add a count and warn; a queue of 2 or more
        // warns, while 0 or 1 queued reads as clear.
        if (droppedDecodes > 0L) {
            parts.add("decode drops " + droppedDecodes);
            blocking = true;
            warning = true;
        } else {
            blocking = true;
            if (bufferedDecodes > 1) {
                parts.add("decode queue " + bufferedDecodes);
                warning = true;
            } else {
                parts.add("decode queue clear");
            }
        }
        // A margin below 500 ms warns, 420 giving "TX margin 420 ms"; Long.MAX_VALUE is left out.
        if (slotMargin != Long.MAX_VALUE && slotMargin < 500L) {
            parts.add("TX margin " + slotMargin + " ms");
            warning = true;
        }
        // Pending logs keep blocking true; with none, blocking takes the warning flag. The note
        // therefore blocks when logs are pending or when any part warned.
        if (pendingLogs > 0) {
            parts.add("log commit pending " + pendingLogs);
        } else {
            parts.add("log saved");
            blocking = warning;
        }
        // The parts are joined with middle dots into a QualityNote of level 4, and the QSO header
        // is built from the station queue and the session.
        panel.update(compact, snapshot, timeWarning, health, new QualityNote(String.join(" \u00b7 ", parts), 4, blocking),
                QsoHeader.from((QsoQueueManager) settingsLayout, (QsoSession) setupTitle));
    }

    /**
     * Fills the fields with the controllers and stores that snapshot and the refresh methods
     * read; swrSection and rxAudioSection stay null until a publisher and a panel are attached.
     */
    public RadioStatusPublisher(CqTransmitBridge transmitBridge, QsoQueueManager stations, SpotTracker tracker, QsoSession session,
            ResultPair2 receivePair, ResultPair2 transmitPair, ActivityBinding binding, DecodeQueue logStore,
            TxCoordinator coordinator, CycleController cycle, StatusFormatter formatter) {
        // Starting from an empty signature makes the first refreshStatus publish.
        lastStatus = "";
        this.rootLayout = transmitBridge;
        this.settingsLayout = stations;
        this.style = tracker;
        setupTitle = session;
        this.receiveTitle = receivePair;
        this.transmitTitle = transmitPair;
        noUsbText = binding;
        this.catDevice = logStore;
        this.audioSection = coordinator;
        this.lowerSection = cycle;
        this.catDeviceRow = formatter;
    }
}
