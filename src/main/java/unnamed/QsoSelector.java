/*
 * Takes a decoded station chosen by the operator or by automatic selection and turns it into a
 * running QSO. startQso checks that the station, radio, mode and activation allow a contact. It
 * snapshots the session and transmit slot, then either resumes a stored exchange with the station
 * or starts a fresh one, composes and encodes the first frame, and installs it in the transmit
 * slot. Any rejection after the session has been changed goes through rollbackSelection, which
 * restores that snapshot. activeSelection and activeFrame, recorded when a frame is queued, let
 * isAlreadyActive treat a repeat selection of the same station as already done.
 * selectAutomatically and selectByOperator are the two entry points that combine these calls.
 */
package unnamed;

import app.belleto.app.Encoder;
import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Result codes from startQso: 1 means the QSO is running (frame queued or waiting for a reply), 2
 * means the host's selectQso took the selection, 3 means rejected or rolled back, and 0 comes only
 * from the prepared-frame identity check.
 */
public final class QsoSelector {
    public final QsoQueueManager contactStore;
    public final QsoSession qsoState;
    public final CycleController cycleController;
    /**
     * The transmit coordinator whose slot holds the prepared frame and the running transmission;
     * startQso and rollbackSelection both write that slot.
     */
    public final TxCoordinator radioHub;
    public final Encoder audioEncoder;
    public final LocalCacheStore slotClock;
    public final ReceiveWindowHistory foxIdentity;
    public final RadioSession radioControl;
    public final SettingsStore stationConfig;
    public final ReceiveHostAdapter operatorSession;

    /**
     * Selection recorded at the end of startQso's transmit path; isAlreadyActive rebuilds one from
     * the new request and compares it with this.
     */
    public QsoRecord3 activeSelection;
    /**
     * Frame most recently installed by startQso; isAlreadyActive requires the slot, or the running
     * transmission, to still hold this exact object.
     */
    public PreparedQso activeFrame;
    /**
     * Incremented once for each frame prepared in startQso and passed to the encoding completion
     * handler with that frame.
     */
    public long sequenceCounter;
    public long lastSequence;
    /** Stations the operator skipped with no caller left to take over (RuntimeServiceHub.skipStation). */
    public long skippedCount;

    public QsoSelector(QsoQueueManager contactStore, QsoSession qsoState,
                CycleController cycleController, TxCoordinator radioHub,
                Encoder audioEncoder, LocalCacheStore slotClock,
                ReceiveWindowHistory foxIdentity, RadioSession radioControl,
                SettingsStore stationConfig, ReceiveHostAdapter operatorSession) {
        if (contactStore == null || qsoState == null || cycleController == null || radioHub == null
                || slotClock == null || foxIdentity == null
                || radioControl == null || stationConfig == null) {
            // Checks.fail is followed by throw null, so construction cannot complete even if fail
            // returns; throw null raises a NullPointerException.
            Checks.fail("QSO selection dependencies are required.");
            throw null;
        }
        this.contactStore = contactStore;
        this.qsoState = qsoState;
        this.cycleController = cycleController;
        this.radioHub = radioHub;
        this.audioEncoder = audioEncoder;
        this.slotClock = slotClock;
        this.foxIdentity = foxIdentity;
        this.radioControl = radioControl;
        this.stationConfig = stationConfig;
        this.operatorSession = operatorSession;
    }

    /**
     * Maps null or empty to "unknown" and otherwise keeps at most the first 96 characters. Each
     * character other than letters, digits and . _ : / - becomes an underscore, so "K1 ABC#" gives
     * "K1_ABC_". The duplicate-activation log line uses it for the activation id, reference and
     * operator call.
     */
    public static String sanitizeFileToken(String value) {
        if (value == null || value.isEmpty()) return "unknown";
        return value.substring(0, Math.min(96, value.length())).replaceAll("[^A-Za-z0-9._:/-]", "_");
    }

    /**
     * Null becomes the empty string; otherwise trimmed and upper-cased with Locale.US, so " k1abc
     * " gives "K1ABC" whatever the default locale is. buildSelection also applies it to reports
     * and comments, not only calls.
     */
    public static String normalizeCallsign(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * recordDecision is called even for a null message, and any failure in it is swallowed. Only
     * outcomes 6 and 4 with a non-null message also add an operator-override stats entry. startQso
     * reports 6 for a QSO it suspends in favour of a new target.
     */
    public final void reportSelectionOutcome(SpotRecord message, int outcome) {
        try {
            contactStore.recordDecision(message, outcome);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (message == null) return;
        if (outcome != 6 && outcome != 4) return;
        try {
            radioHub.stats.record(
                    Owner2.QSO, message.primaryValue, message.tag,
                    message.secondaryValue, StationState.OPERATOR_OVERRIDE);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public final void rollbackSelection(String callsign, String reason, WorkspacePage beforeState,
                                   PreparedQso beforeFrame, boolean cycleWasOpen) {
        // The failed state is saved with its reason before the reset discards it.
        qsoState.saveState(operatorSession.getDecoderClock(), "Selection failed: ".concat(reason));
        boolean metadataChanged;
        // Restoring happens under the session lock so no reader sees a half-restored session.
        synchronized (qsoState) {
            qsoState.tick();
            qsoState.reset();
            // A null snapshot (session was stopped) or a snapshot that was not busy restores
            // nothing, so the session stays reset.
            if (beforeState == null || !beforeState.isBusy()) {
                metadataChanged = false;
            } else {
                qsoState.qsoState.restore(beforeState.profile);
                qsoState.suppressed = beforeState.suppressed;
                qsoState.startTime = beforeState.startTime;
                qsoState.allowed = beforeState.allowed;
                qsoState.draft = beforeState.draft;
                // Closeout survives only with a draft to send: a snapshot with closeout set and an
                // empty draft comes back with closeout false.
                qsoState.closeout = beforeState.closeout && !qsoState.draft.isEmpty();
                ReceiveWindowHistory note = beforeState.window;
                // The note keeps its calls as a parsed list; joined with commas they parse back
                // the same.
                if (note != null) qsoState.setNote(String.join(",", (List<String>) note.store), (String) note.index);
                // Outside closeout, the acknowledgement state is pointed back at the restored call
                // and marked unacknowledged.
                if (!qsoState.closeout) {
                    AckState textState = qsoState.textState;
                    String restoredCall = qsoState.qsoState.theirCall;
                    synchronized (textState) {
                        textState.target = AckState.normalize(restoredCall);
                        textState.acknowledged = false;
                    }
                }
                // A restored contact has its frame persisted again.
                metadataChanged = !qsoState.qsoState.theirCall.isEmpty();
            }
        }
        // persistFrame runs after the session lock is released.
        if (metadataChanged) qsoState.persistFrame(operatorSession.getDecoderClock());
        radioHub.clearOwner();
        // The earlier frame is put back only if the restored session is active; otherwise the slot
        // stays cleared of its owner.
        if (beforeFrame != null && qsoState.isActive()) {
            radioHub.slot.runCleanup();
            radioHub.slot.lock.markActive();
            try {
                // markIdle in finally returns the slot lock to idle even if set throws.
                radioHub.slot.slot.set(beforeFrame);
            } finally {
                radioHub.slot.lock.markIdle();
            }
        }
        // Reopens the cycle only if it was open when the selection began.
        if (cycleWasOpen) cycleController.resetCycle();
        // Without a live radio, the session's attempts value is the transmit offset, and it is
        // written back to the panel; startQso uses the same rule.
        if (qsoState.isActive() && !operatorSession.hasLiveRadio()) {
            int offset = qsoState.getAttempts();
            ((MainPanelController) operatorSession.activity.controllers.txControl).setTxOffset(offset);
        }
        operatorSession.logMessage("QSO selection rolled back: call=" + callsign
                + " reason=" + reason);
        operatorSession.resumeReceive();
        // startCq followed at once by stopCq is the same pair the rejection paths in startQso
        // call.
        operatorSession.startCq();
        operatorSession.stopCq();
    }

    /**
     * True only when nothing would change by starting again. The target must match the current
     * mode and the session must be active with no transmit status active, no activation change and
     * a callsign, grid and transmit-capable radio (UNKNOWN passes). forceRepeat always forces a
     * fresh start.
     */
    public final boolean isAlreadyActive(CqMessage target, CallDirection actionIntent,
                                           boolean forceRepeat, TimeSlotMode slotType) {
        ReceiveHostAdapter host = operatorSession;
        MainActivity activity = host.activity;
        if (target == null || forceRepeat || activeSelection == null
                || !qsoState.isActive() || radioHub.status.isActive()
                || activity.activationChange.isBusy()
                || target.mode == null || target.operatorId == null
                || target.mode != host.currentOperatingContext()
                || stationConfig.getCallsign().isEmpty()
                || stationConfig.getGrid().isEmpty()
                || (radioControl.currentStatus() != RigModel.UNKNOWN
                && !radioControl.currentStatus().canTransmit)) {
            return false;
        }
        PreparedQso pending = radioHub.slot.getValue();
        TransmitState activeTransmission = radioHub.slot.getResult();
        // A cancelled transmission no longer carries the frame, so the selection must be redone.
        if (activeTransmission != null && activeTransmission.canceled.get()) return false;
        // Reference comparison: the slot's pending frame or the running transmission's request
        // must be the very object startQso stored.
        boolean sameFrame = pending == activeFrame
                || (activeTransmission != null
                && activeTransmission.currentRequest() == activeFrame);
        // The rebuilt selection uses the session's current sequence, and the stored frame's text
        // must equal what the session would compose now for the selected slot index.
        return sameFrame
                && activeSelection.equals(buildSelection(
                target, actionIntent, slotType, qsoState.getSequence()))
                && activeFrame.message.equals(qsoState.composeNext(
                ((ControlPanel) activity.controllers.slotControl).selectedIndex()));
    }

    public final int startQso(CqMessage target, CallDirection actionIntent, boolean forceRepeat,
                         boolean resumeSavedMessageOnly, TimeSlotMode slotType) {
        // A null target is rejected with no notice.
        if (target == null) return 3;
        if (operatorSession.activity.activationChange.isBusy()) {
            operatorSession.showNotice("Wait for the activation change to finish before starting a QSO.");
            return 3;
        }
        // Snapshot the session so a failed selection can be rolled back.
        WorkspacePage beforeState;
        // The snapshot is null once the session is stopped, and rollbackSelection then skips the
        // restore.
        synchronized (qsoState) {
            // A stopped session gives a null snapshot.
            if (qsoState.stopped) {
                beforeState = null;
            } else {
                OperatorProfile profile = qsoState.qsoState.snapshot();
                long savedStart = qsoState.startTime;
                boolean allowed = qsoState.allowed;
                boolean closeout = qsoState.closeout;
                String draft = qsoState.draft;
                ReceiveWindowHistory note;
                // Re-entering the same monitor is allowed in Java, so this nested lock does not
                // block.
                synchronized (qsoState) {
                    note = qsoState.pendingNote;
                    // A pending note from another sequence is stale and is left out of the
                    // snapshot, so a rollback will not restore it.
                    if (note == null || note.version != qsoState.sequence) {
                        note = null;
                    }
                }
                boolean suppressed = qsoState.suppressed;
                beforeState = new WorkspacePage(profile, savedStart, allowed, closeout, draft, note, suppressed);
            }
        }
        // The slot frame and cycle state are captured before anything below changes them, for
        // rollbackSelection.
        PreparedQso beforeFrame = radioHub.slot.getValue();
        boolean cycleWasOpen = cycleController.isCycleOpen();
        String previous = qsoState.getCallSign();
        // True when a QSO is active and the target is another station, or carries a saved key that
        // differs from the stored transmission text for its call and mode. For example, active
        // with K1ABC and W2XYZ is picked, so K1ABC's QSO is suspended further down.
        boolean activeReplacement = qsoState.isActive() && (
                !BelletoUtils.callsignsMatch(previous, target.callsign)
                        || (!target.savedKey.isEmpty()
                        && !target.savedKey.equals(contactStore.getTransmissionText(
                        target.callsign, target.mode))));
        RigModel configuredRadio = radioControl.currentStatus();
        // UNKNOWN means no radio model is configured and passes; any other model must report
        // canTransmit.
        if (configuredRadio != RigModel.UNKNOWN
                && !radioControl.currentStatus().canTransmit) {
            operatorSession.showNotice(configuredRadio.label
                    + " cannot transmit from BelleTo: no supported CAT or external PTT path is configured. Station "
                    + target.callsign + " was not selected.");
            operatorSession.logMessage("QSO start rejected: call=" + target.callsign
                    + " radio=" + configuredRadio.name()
                    + " reason=no-supported-transmit-control");
            return 3;
        }
        // A missing intent is treated as our own call to them.
        CallDirection normalizedIntent = actionIntent != null
                ? actionIntent : CallDirection.WE_CALLED_THEM;
        // A forced repeat resumes a held station only when the target has a hold count above zero.
        boolean resumeSuspended = forceRepeat && target.holdCount > 0;
        ((ControlPanel) operatorSession.activity.controllers.slotControl).runAction(new PanelAction(0));
        String myCall = stationConfig.getCallsign();
        String myGrid = stationConfig.getGrid();
        // The station call and grid are pushed into the session before they are validated, so an
        // empty value is stored and then rejected.
        qsoState.setCalls(myCall, myGrid);
        if (myCall.isEmpty()) {
            operatorSession.showStatus("Set your callsign before starting a QSO.");
            return 3;
        }
        if (myGrid.isEmpty()) {
            operatorSession.showStatus("Set your grid before starting a QSO.");
            return 3;
        }
        if (target.mode == null || target.operatorId == null) {
            operatorSession.showStatus("Selected station does not have enough slot information: " + target.callsign);
            return 3;
        }
        FtMode activeMode = operatorSession.currentOperatingContext();
        if (target.mode != activeMode) {
            operatorSession.showNotice("Station " + target.callsign
                    + " was last heard on " + target.mode.label
                    + " and is not available in " + activeMode.label + ".");
            operatorSession.logMessage("QSO start rejected: call=" + target.callsign
                    + " heardMode=" + target.mode.label
                    + " activeMode=" + activeMode.label
                    + " reason=digital-mode-mismatch");
            operatorSession.startCq();
            operatorSession.stopCq();
            return 3;
        }
        long now = operatorSession.getDecoderClock();
        Activation activeActivity = ((ActivityBinding) operatorSession.activity.controllers.activityBinding).currentActivation();
        FtMode savedMode = activeMode;
        CallDirection suspendedOrigin;
        // The stored role is found three ways: by saved key, by a time-based lookup for a plain
        // fresh selection, or by the active role when replacing or resuming a saved message.
        if (!target.savedKey.isEmpty()) {
            suspendedOrigin = contactStore.findRoleForTarget(target, savedMode);
        } else if (!activeReplacement && !resumeSavedMessageOnly) {
            suspendedOrigin = contactStore.findTransmissionFor(now, savedMode, target);
        } else {
            suspendedOrigin = contactStore.findActiveRole(target.callsign, savedMode);
        }
        // A resume-only request for a saved QSO whose role can no longer be found is refused
        // rather than started fresh.
        if (resumeSavedMessageOnly && !target.savedKey.isEmpty() && suspendedOrigin == null) {
            operatorSession.showNotice("That saved QSO changed before it could be resumed. Reopen QSO history for the current exchange.");
            return 3;
        }
        // Only an operator selection that found no role and is neither a replacement nor a resume
        // falls back to the two-hour lookup.
        boolean explicitLookup = suspendedOrigin == null && slotType == TimeSlotMode.OPERATOR_SELECTION
                && !activeReplacement && !resumeSavedMessageOnly;
        if (explicitLookup) {
            // An operator selection may resume a matching station recorded within the last two hours.
            QsoQueueManager store = contactStore;
            String callsign = target.callsign;
            synchronized (store) {
                // The station's record is its latest transmission in the store, as listSuspended
                // reads it: heard last at latestRxTime, started in the role it keeps.
                RadioQso entry = store.getOrCreateEntry(savedMode, store.mode, callsign, false);
                QsoSession2 record = entry == null ? null : entry.activeTransmission();
                // Math.max clamps a receive time in the future to zero elapsed. A station heard 90
                // minutes ago gives 5,400,000 ms, under the 7,200,000 limit, so its stored role is
                // resumed.
                if (record != null && record.mode == savedMode
                        && Math.max(0L, now - record.latestRxTime) < 7200000L) {
                    suspendedOrigin = record.role;
                } else {
                    suspendedOrigin = null;
                }
            }
        }
        // Marks a role found by that fallback; the resume step then uses nextTransmission instead
        // of resumeFromDecode.
        boolean recentlyWorked = explicitLookup && suspendedOrigin != null;
        // A logged contact on the current band and activation is looked up only for an inbound
        // call with no stored role, as a closeout that may be resent.
        QsoRecord2 savedCloseoutAvailable = suspendedOrigin == null && normalizedIntent.isTheyCalledUs()
                ? contactStore.findLoggedQso(
                target, savedMode, ((ClockHost) operatorSession.activity.controllers.clockHost).currentBand(),
                activeActivity)
                : null;
        // Zero means the call was not classified. Classification runs only during an activation,
        // with no stored role or closeout, and when the call is not already in the worked set.
        int completedCallStatus = 0;
        if (activeActivity != null && activeActivity.isActivation()
                && suspendedOrigin == null && savedCloseoutAvailable == null) {
            QsoQueueManager store = contactStore;
            boolean alreadyWorked;
            synchronized (store) {
                // The store's worked set is priorityCalls (isWorked reads it through isPriority).
                alreadyWorked = store.isPriority(target.callsign);
            }
            if (!alreadyWorked) {
                completedCallStatus = contactStore.classifyCall(now, target.callsign);
            }
        }
        // completedCallStatus is nonzero only inside the activation branch above, so
        // activeActivity is non-null in this log line.
        if (completedCallStatus != 0 && CodeUtils.isWorkedStatus(completedCallStatus)) {
            Band activityBand = ((ClockHost) operatorSession.activity.controllers.clockHost).currentBand();
            operatorSession.showNotice("Station " + target.callsign
                    + " is already credited for this activation and was not selected.");
            operatorSession.logMessage("QSO start rejected: call=" + target.callsign
                    + " activity=" + activeActivity.type.name()
                    + " reason=activation-duplicate"
                    + " candidateStatus=" + CodeUtils.callsignStatusName(completedCallStatus)
                    + " mode=" + savedMode.name()
                    + " band=" + (activityBand == null ? "unknown" : activityBand.name())
                    + " utcDate=" + DateUtils.format(
                    DateUtils.compactDateFormatter, now)
                    + " activation=" + sanitizeFileToken(activeActivity.id)
                    + " reference=" + sanitizeFileToken(activeActivity.reference)
                    + " operator=" + sanitizeFileToken(myCall)
                    + " creditRecord=unavailable");
            operatorSession.startCq();
            operatorSession.stopCq();
            return 3;
        }
        // A stored outbound role gives way when the station now calls us with a confirmed message;
        // the exchange is then treated as a fresh inbound reply.
        if (suspendedOrigin == CallDirection.WE_CALLED_THEM
                && normalizedIntent.isTheyCalledUs() && target.confirmed) {
            operatorSession.logMessage("QSO selection role shift: call=" + target.callsign
                    + " suspendedOrigin=" + suspendedOrigin.label
                    + " requestedOrigin=" + normalizedIntent.label
                    + " action=prefer-inbound-reply");
            suspendedOrigin = null;
        }
        // A stored role means the exchange is resumed, and its role replaces the requested intent.
        boolean sameCycleConversation = suspendedOrigin != null;
        CallDirection callDirection = sameCycleConversation
                ? suspendedOrigin : normalizedIntent;
        boolean inboundCall = callDirection.isTheyCalledUs();
        // A closeout candidate applies only to a fresh inbound call; resumed or outbound starts
        // drop it.
        if (sameCycleConversation || !inboundCall) savedCloseoutAvailable = null;
        boolean inboundCloseOnly = savedCloseoutAvailable != null;
        MessageType requestedKind = target.messageType;
        // RRR, RR73 and 73 are closing messages, not ones that open a report exchange.
        boolean reportOpeningMessage = requestedKind == MessageType.RRR
                || requestedKind == MessageType.RR73
                || requestedKind == MessageType.SEVENTY_THREE;
        // A fresh outbound call to a confirmed, synced, non-closing message jumps straight to
        // sending a report instead of a request.
        boolean mutualExchange = !sameCycleConversation
                && callDirection == CallDirection.WE_CALLED_THEM
                && !reportOpeningMessage && target.confirmed && target.synced;
        // && binds tighter than ||. A fresh inbound start is refused when a closing message has no
        // closeout candidate, or when the message is not an opening one. For example, an inbound
        // RR73 with no logged contact is refused.
        if (!sameCycleConversation
                && inboundCall && (reportOpeningMessage && !inboundCloseOnly
                || !QsoSession3.isOpeningMessage(target.toRadioQso()))) {
            qsoState.sendStatus(target.callsign);
            operatorSession.showNotice("Ignored terminal-only message from " + target.callsign + "; no report exchange was observed.");
            operatorSession.logMessage("Inbound QSO start rejected: call=" + target.callsign
                    + " type=" + target.messageType.name()
                    + " reason=no-corroborating-exchange-evidence");
            operatorSession.startCq();
            operatorSession.stopCq();
            return 3;
        }

        // In ROUTINE mode the host may take the selection itself, before the session is reset or
        // restarted.
        if (slotType == TimeSlotMode.ROUTINE
                && operatorSession.selectQso(target, normalizedIntent, resumeSuspended, TimeSlotMode.ROUTINE)) {
            return 2;
        }

        radioHub.checkWatchdog();

        // The current QSO is saved and suspended before the new one starts. If its message cannot
        // be built, reportSelectionOutcome still gets null and records only the decision.
        if (activeReplacement) {
            SpotRecord replacedMessage = null;
            try {
                replacedMessage = qsoState.buildMessage(now, activeMode);
            } catch (RuntimeException | LinkageError ignored) {
            }
            qsoState.saveState(now, "Operator selected " + target.callsign);
            qsoState.reset();
            radioHub.clearFlag();
            radioHub.clearOwner();
            reportSelectionOutcome(replacedMessage, 6);
            operatorSession.showNotice("Selected " + target.callsign + "; "
                    + previous + " QSO suspended with its current state preserved.");
            operatorSession.logMessage("Operator QSO target switched: from=" + previous
                    + " to=" + target.callsign + " action=suspend-and-select");
        }

        // A held station is released from the hold queue under the session lock.
        if (resumeSuspended) {
            synchronized (qsoState) {
                qsoState.tick();
                qsoState.holdQueue.release(target.callsign);
            }
        }
        long suspendedAt;
        // When resuming, suspendedAt is the stored transmission's start time, and -1 when none is
        // found or the start is fresh.
        if (sameCycleConversation) {
            QsoQueueManager store = contactStore;
            synchronized (store) {
                boolean noSavedKey = target.savedKey.isEmpty();
                String callsign = target.callsign;
                if (noSavedKey) {
                    synchronized (store) {
                        RadioQso entry = store.getOrCreateEntry(savedMode, store.mode, callsign, false);
                        QsoSession2 record = entry == null ? null : entry.activeTransmission();
                        suspendedAt = record == null ? -1L : record.startTime;
                    }
                } else {
                    // The saved key is the saved transmission's id.
                    QsoSession2 record = QsoQueueManager.findEntrySlot(
                            store.getOrCreateEntry(savedMode, store.mode, callsign, false), target.savedKey);
                    suspendedAt = record == null ? -1L : record.startTime;
                }
            }
        } else {
            suspendedAt = -1L;
        }
        // The priority flag is set for a closeout-only retry or for a call already in the store's
        // priority set.
        qsoState.restartWith(
                callDirection,
                suspendedAt,
                inboundCloseOnly || contactStore.isPriority(target.callsign));

        if (sameCycleConversation) {
            CallDirection resumeAction;
            // These branches mirror the role lookup above, except that a role found by the
            // two-hour fallback resumes through nextTransmission.
            if (!target.savedKey.isEmpty()) {
                resumeAction = qsoState.resumeFromDecode(
                        target, savedMode, now,
                        ((ActivityBinding) operatorSession.activity.controllers.activityBinding).currentActivation());
            } else if (!activeReplacement && !resumeSavedMessageOnly && !recentlyWorked) {
                resumeAction = qsoState.resumeFromDecode(
                        target, savedMode, now,
                        ((ActivityBinding) operatorSession.activity.controllers.activityBinding).currentActivation());
            } else {
                resumeAction = qsoState.nextTransmission(
                        now, savedMode, target.callsign);
            }
            // A resume refused by the session after all checks passed undoes everything through
            // the snapshot.
            if (resumeAction == null) {
                operatorSession.logMessage("Suspended QSO resume rejected after selection validation: call="
                        + target.callsign + " mode=" + savedMode.label);
                rollbackSelection(
                        target.callsign, "suspended-resume-rejected", beforeState, beforeFrame, cycleWasOpen);
                if (!target.savedKey.isEmpty()) {
                    operatorSession.showNotice("That saved QSO or activation changed before it could be resumed. Reopen QSO history for the current exchange.");
                }
                return 3;
            }
            // The slot from the decode is applied only without a saved key; a saved QSO keeps its
            // stored slot.
            if (target.savedKey.isEmpty()) qsoState.setMode(target.operatorId, now);
            operatorSession.showNotice("Resumed " + callDirection.label
                    + " exchange with " + target.callsign
                    + " from the station state table.");
        } else {
            // An inbound start the session refuses is rolled back like a failed resume.
            if (inboundCall) {
                // The inbound policy is the "honor fresh inbound R-report" setting: when set, an R-report
                // that opens the QSO is answered with RR73 (RuntimeServiceHub.honorFreshRReport reads it
                // the same way).
                if (!qsoState.acceptIncoming(target, savedMode,
                        operatorSession.activity.preferences.getBoolean("honor_fresh_inbound_r_report", false))) {
                    operatorSession.logMessage("Inbound QSO start rejected at controller boundary: call="
                            + target.callsign + " mode=" + target.mode.label);
                    rollbackSelection(
                            target.callsign, "inbound-controller-boundary-rejected",
                            beforeState, beforeFrame, cycleWasOpen);
                    return 3;
                }
            } else if (mutualExchange) {
                qsoState.sendReport(target);
            } else {
                qsoState.sendRequest(target);
            }
        }
        // The acknowledgement state now tracks the new target, unacknowledged.
        String note = target.callsign;
        AckState textState = qsoState.textState;
        synchronized (textState) {
            textState.target = AckState.normalize(note);
            textState.acknowledged = false;
        }

        // A closeout retry must queue the logged contact's dedupe key; if the session refuses it,
        // the selection is rolled back.
        if (savedCloseoutAvailable != null
                && !qsoState.tryQueueMessage(savedCloseoutAvailable.dedupeKey())) {
            operatorSession.logMessage("Completed-contact closeout retry rejected: call=" + target.callsign
                    + " phase=" + qsoState.getState().name());
            rollbackSelection(
                    target.callsign, "completed-closeout-retry-rejected",
                    beforeState, beforeFrame, cycleWasOpen);
            return 3;
        }
        if (resumeSuspended) {
            qsoState.resetPendingCount();
        }

        // Only a fresh start with no closeout forwards a selection event. Origin 1 is an operator
        // selection, 2 an inbound call and 3 anything else, and the target's start time is used
        // when positive, otherwise now.
        if (!sameCycleConversation && savedCloseoutAvailable == null) {
            long version = foxIdentity.getVersion();
            Activation currentActivity =
                    ((ActivityBinding) operatorSession.activity.controllers.activityBinding).currentActivation();
            SelectionDescriber describer = new SelectionDescriber();
            describer.origin = slotType == TimeSlotMode.OPERATOR_SELECTION ? 1 : inboundCall ? 2 : 3;
            describer.hasCandidate = target.candidate != null;
            qsoState.forwardEvent(target.callsign, callDirection, savedMode,
                    version, currentActivity,
                    target.startMillis > 0 ? target.startMillis : now, target.candidate,
                    describer);
        } else if (sameCycleConversation && resumeSuspended) {
            // A resumed held exchange has its frame persisted again.
            qsoState.persistFrame(now);
        }
        operatorSession.logMessage("QSO workflow initialized: origin=" + callDirection.label
                + " target=" + target.callsign
                + " cachedState=" + target.cachedState
                + " resumedExchange=" + (sameCycleConversation || mutualExchange)
                + " closeoutRetry=" + (savedCloseoutAvailable != null)
                + " phase=" + qsoState.getState().label);

        int selectedIndex = ((ControlPanel) operatorSession.activity.controllers.slotControl).selectedIndex();
        int previousSelection = selectedIndex;
        String currentMessage = operatorSession.activity.qsoSession.composeNext(previousSelection);
        // A completed contact with nothing to send is rolled back so no new log is created.
        if (currentMessage.isEmpty() && qsoState.getState() == QsoState.COMPLETE) {
            operatorSession.showNotice("Completed station " + target.callsign
                    + " has no QSO message to send; no new log was created.");
            rollbackSelection(
                    target.callsign, "completed-station-without-message", beforeState, beforeFrame, cycleWasOpen);
            return 3;
        }
        // Waiting for the station's reply: any running transmission is cancelled and 1 is returned
        // without encoding a frame. activeSelection and activeFrame keep their previous values on
        // this path.
        if (currentMessage.isEmpty() && qsoState.getState().isAwaitingReply()) {
            TransmitState activeManual = radioHub.slot.getResult();
            if (activeManual != null) {
                activeManual.cancel("Selected QSO is waiting for RX");
            }
            radioHub.clearFlag();
            if (callDirection == CallDirection.WE_CALLED_THEM) {
                cycleController.markCycleStarted();
            }
            radioHub.clearOwner();
            operatorSession.resumeReceive();
            operatorSession.stopCq();
            return 1;
        }
        // Any other empty message means no valid first frame, so the selection is rolled back.
        if (currentMessage.isEmpty()) {
            operatorSession.showNotice("Selected station has no valid initial transmit message.");
            rollbackSelection(target.callsign, "initial-message-unavailable", beforeState, beforeFrame, cycleWasOpen);
            return 3;
        }

        int requestedPower = ((MainPanelController) operatorSession.activity.controllers.txControl).getTxOffset();
        int outputPower = qsoState.getAttempts();
        // With a live radio the panel's value wins; otherwise the session's attempts value is used
        // and written back to the panel.
        if (operatorSession.hasLiveRadio()) {
            outputPower = requestedPower;
        }
        if (!operatorSession.hasLiveRadio()) {
            ((MainPanelController) operatorSession.activity.controllers.txControl).setTxOffset(outputPower);
        }
        // A running transmission is interrupted only when this is a replacement and it has
        // not finished and not been cancelled.
        TransmitState activeManual = radioHub.slot.getResult();
        // A running transmission is interrupted only when this is a replacement and it has not
        // finished and not been cancelled.
        boolean interruptActive = activeReplacement
                && activeManual != null
                && !activeManual.finished.get()
                && !activeManual.canceled.get();
        PreparedQso existingManual = activeManual == null
                ? null : activeManual.currentRequest();
        // An armed transmission with the same mode and slot can take the new audio in the current
        // window, keeping its start time.
        boolean replaceImmediately = interruptActive && activeManual.armed.get()
                && existingManual != null
                && existingManual.target.mode == target.mode
                && existingManual.slot == qsoState.getMode();
        // An interrupted transmission sends the new frame as ROUTINE.
        TimeSlotMode manualType = interruptActive
                ? TimeSlotMode.ROUTINE : slotType;

        long startTime;
        if (replaceImmediately) {
            startTime = existingManual.startTime;
        } else {
            // The interrupted case resolves the slot against the existing request; otherwise the
            // slot mode computes it from now.
            startTime = interruptActive
                    ? TimeSlotMode.resolveSlot(
                    target.mode, qsoState.getMode(), now, existingManual)
                    : manualType.computeSlot(target.mode, qsoState.getMode(), now);
        }
        TimeSlotMode selectedSlot = manualType;
        // A frame that does not start in the slot containing now is ROUTINE. For example, a
        // selection made mid-slot is pushed to the next slot start and no longer counts as an
        // operator selection.
        if (startTime != BelletoUtils.slotStart(now, target.mode)) {
            selectedSlot = TimeSlotMode.ROUTINE;
        }

        SessionAdapter audioFuture;
        // Only a synchronous failure is caught here; the asynchronous result goes to the
        // completion handler registered below.
        try {
            audioFuture = audioEncoder.encodeAsync(
                    currentMessage, target.mode, outputPower);
        } catch (RuntimeException | LinkageError ex) {
            operatorSession.showNotice("TX PCM generation failed: " + ex.getMessage());
            rollbackSelection(target.callsign, "tx-pcm-generation-failed", beforeState, beforeFrame, cycleWasOpen);
            return 3;
        }
        CqMessage displayMessage = CqMessage.create(
                outputPower, target.mode, qsoState.getMode(), target.callsign);
        PreparedQso request = qsoState.resolveIdentity(new PreparedQso(
                displayMessage,
                currentMessage,
                startTime,
                qsoState.getMode(),
                audioFuture,
                selectedSlot,
                null));

        // Swapping the audio of a running frame succeeds only if the transmission accepts the new
        // request at the session's current position.
        boolean replacedSameFrame = activeManual != null
                && replaceImmediately
                && activeManual.schedule(
                request, qsoState.snapshotPosition());
        // A refused swap falls back to the next resolved slot as ROUTINE, keeping the identity
        // that resolveIdentity attached.
        if (replaceImmediately && !replacedSameFrame) {
            startTime = TimeSlotMode.resolveSlot(
                    target.mode, qsoState.getMode(), now, existingManual);
            Rr73Message identity = request.listener;
            // The attached identity must describe the same text as the prepared frame; otherwise
            // Checks.fail is called and 0 is returned.
            if (identity != null && !identity.message().equals(currentMessage)) {
                Checks.fail("Fox identity must describe the prepared frame.");
                return 0;
            }
            request = new PreparedQso(
                    displayMessage,
                    currentMessage,
                    startTime,
                    qsoState.getMode(),
                    audioFuture,
                    TimeSlotMode.ROUTINE,
                    identity);
        }
        // The sequence and the session generation are taken before the frame is installed and are
        // passed to the completion handler with it.
        final long sequence = ++sequenceCounter;
        final long selectionGeneration;
        synchronized (qsoState) {
            selectionGeneration = qsoState.generation;
        }
        // runCleanup comes before the lock, matching rollbackSelection.
        if (!replacedSameFrame) {
            radioHub.slot.runCleanup();
            radioHub.slot.lock.markActive();
            try {
                radioHub.slot.slot.set(request);
            } finally {
                radioHub.slot.lock.markIdle();
            }
        }
        // The old transmission is cancelled only when it was not swapped in place; the flag is
        // raised in both cases.
        if (activeReplacement && activeManual != null) {
            if (!replacedSameFrame) {
                activeManual.cancel("Operator selected " + target.callsign);
            }
            radioHub.raiseFlag();
        }
        long selectedSequence = qsoState.getSequence();

        // An outbound call opens the cycle; inbound replies leave it as it is.
        if (callDirection == CallDirection.WE_CALLED_THEM) {
            cycleController.markCycleStarted();
        }

        // The handler carries the sequences, generation, request, target and rollback snapshot
        // into the encoding completion.
        ErrorConsumer completionCallback = new ErrorConsumer(
                this, selectedSequence, sequence, selectionGeneration,
                request, target, beforeState, beforeFrame, cycleWasOpen);
        ((CompletableFuture) audioFuture.target).whenComplete(new KindedBiConsumer(completionCallback, 1));

        // If the session sequence has moved since selectedSequence was read, 3 is returned before
        // anything is announced or recorded.
        if (!qsoState.isSequence(selectedSequence)) return 3;
        operatorSession.updateTargetGrid(target);
        BandPanel bandPanel = (BandPanel) operatorSession.activity.controllers.bandControl;
        // The announcement key is "QSO|" plus the host session's start time and the normalized
        // call, for example "QSO|12345|K1ABC".
        StringBuilder builder = new StringBuilder("QSO|");
        QsoSession hostSession = operatorSession.activity.qsoSession;
        long qsoStart;
        synchronized (hostSession) {
            qsoStart = hostSession.startTime;
        }
        bandPanel.announce(outputPower, target.mode, qsoState.getMode(),
                builder.append(qsoStart).append("|").append(normalizeCallsign(target.callsign)).toString());
        // The notice prefix says whether audio was swapped in the current window, the old
        // transmission was stopped, or neither.
        String prefix = replacedSameFrame
                ? "Switching audio in the current transmit window.\n"
                : interruptActive
                ? "Current transmission stopped; full message queued for the next slot.\n"
                : "";
        operatorSession.showNotice(prefix.concat(request.describe()));

        operatorSession.resumeReceive();
        operatorSession.stopCq();
        // The selection is recorded with the requested intent, not the resumed role, so
        // isAlreadyActive compares like with like.
        activeSelection = buildSelection(
                target, normalizedIntent, slotType, selectedSequence);
        activeFrame = request;
        return 1;
    }

    /**
     * A null message passes this gate and then fails in startQso. AP_POLICY decodes need the
     * store's automatic mode, and every other kind must not be reserved. preserveTargetFrequency
     * is passed on as forceRepeat.
     */
    public final boolean selectAutomatically(CqMessage message, CallDirection directionHint, boolean preserveTargetFrequency) {
        boolean automaticAllowed = message == null || !(message.kind == FrameKind.AP_POLICY
                ? !contactStore.isAutomatic()
                : message.kind.reserved);
        if (!automaticAllowed) {
            operatorSession.showNotice("Automatic station selection skipped: decode trust is no longer authorized.");
            return false;
        }
        return isAlreadyActive(message, directionHint, preserveTargetFrequency, TimeSlotMode.ROUTINE)
                || startQso(message, directionHint, preserveTargetFrequency,
                false, TimeSlotMode.ROUTINE) == 1;
    }

    /**
     * Stops the host worker first. Only a fresh start that the host did not take over returns
     * true, so a result of 2 returns false. The hub is cleared for every result except a
     * rejection.
     */
    public final boolean selectByOperator(CqMessage message, CallDirection actionIntent, boolean jumpToReportExchange) {
        ReceiveHostAdapter host = operatorSession;
        host.stopWorker();
        if (isAlreadyActive(message, actionIntent, jumpToReportExchange,
                TimeSlotMode.OPERATOR_SELECTION)) {
            return true;
        }
        int result = startQso(message, actionIntent, jumpToReportExchange,
                false, TimeSlotMode.OPERATOR_SELECTION);
        if (result == 1 && host.selectQso(
                message, actionIntent, jumpToReportExchange, TimeSlotMode.OPERATOR_SELECTION)) {
            result = 2;
        }
        if (result != 3) {
            radioHub.tryClear(true);
        }
        return result == 1;
    }

    /**
     * Normalized snapshot of the request and station context: call, mode, slot, reports, message
     * type and flags, our call and grid, the radio's last time, and whether it is disconnected. A
     * null direction is recorded as our own call to them.
     */
    public final QsoRecord3 buildSelection(
            CqMessage target, CallDirection callDirection,
            TimeSlotMode slotType, long selectionSequence) {
        QsoRecord3 selection = new QsoRecord3(selectionSequence, BelletoUtils.normalizeUpper(target.callsign), target.mode,
                target.operatorId, target.serial,
                callDirection == null ? CallDirection.WE_CALLED_THEM : callDirection,
                slotType, normalizeCallsign(target.rstSent), normalizeCallsign(target.rstReceived),
                target.messageType, normalizeCallsign(target.comment), target.confirmed,
                target.synced, normalizeCallsign(stationConfig.getCallsign()),
                normalizeCallsign(stationConfig.getGrid()), radioControl.getLastTime(),
                radioControl.getMode() == ConnectionState.DISCONNECTED);
        return selection;
    }

}
