/*
 * Runnable that carries a target, a long token, a payload and an integer kind; run() casts target
 * and payload to the types that kind implies and performs that one operation. The operations cover
 * clock alignment results, ClubLog, LoTW and QRZ upload queueing and backfill, phase-locked
 * transmit slots, LoTW history text, operator-accepted AP decodes, missed-TX re-arming, radio
 * inventory refreshes, SWR sweeps, terrain fetches and event-batch flushing. The token is read as
 * a timestamp, a slot start, a generation or an identity. Several branches compare it with live
 * state and drop the work when it no longer matches.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.OperatorDataDatabase_Impl;
import app.belleto.app.R;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongConsumer;

// Deferred action: kind selects which operation of the target runs with token and payload.
public final class UiUpdate implements Runnable {
    /**
     * Receiver of the action; its expected class depends on kind, and a mismatch fails with
     * ClassCastException when run() casts it.
     */
    public final Object target;
    /**
     * Read per kind as a timestamp in milliseconds, a slot start, or a generation or identity
     * value compared against the target's current counter.
     */
    public final long token;
    /**
     * Branch argument, cast per kind; kind 12 tolerates a null candidate, while kinds 2, 3 and 6
     * read its fields directly.
     */
    public final Object payload;
    /**
     * Selects the branch in run(): 0 to 21 each have a case, and every other value, negatives
     * included, falls into the default event-batch flush.
     */
    public final int kind;

    public UiUpdate(Object target, long token, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
    }

    /**
     * Sets the same fields as the other constructor with the token and payload parameters in
     * swapped order, so call sites choose by argument order; all four fields are final and set
     * once.
     */
    public UiUpdate(Object target, Object payload, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kinds 0 and 1 report one alignment outcome to the clock controller: success passes
            // the list with a null error, failure passes a null list with the Throwable.
            case 0: {
                ((ClockController) target).onAlignmentResult(token, (ItemList) payload, null);
                return;
            }
            case 1: {
                ((ClockController) target).onAlignmentResult(token, null, (Throwable) payload);
                return;
            }
            case 2: {
                final ClubLogUploader uploader = (ClubLogUploader) target;
                final QsoRecord2 qso = (QsoRecord2) payload;
                final long timestampMillis = token;
                // uploadLock is reached through the class, so every ClubLogUploader shares it;
                // queueing, sync scheduling and the status refresh for this QSO happen while it is
                // held, and the finally below releases it on every path.
                final ReentrantLock lock = ClubLogUploader.uploadLock;
                lock.lock();
                try {
                    uploader.queueSavedQso(qso, timestampMillis);
                    uploader.scheduleUploadSync(timestampMillis);
                    // Status is refreshed after queueing so the check below reads state that
                    // includes this call; an upload is requested only when uploads are enabled, at
                    // least one record is pending and the uploader is configured.
                    uploader.refreshStatus();
                    if (uploader.uploadStatus.enabled && uploader.uploadStatus.pendingCount > 0 && uploader.isConfigured()) {
                        uploader.requestUpload();
                    }
                } catch (GeneralSecurityException err) {
                    uploader.handleCredentialFailure(err);
                } catch (RuntimeException | LinkageError err) {
                    uploader.appLogger.logMessage("CLUBLOG|event=QUEUE_FAILED|record=" + qso.recordId + "|error=" + err.getClass().getSimpleName());
                } finally {
                    ClubLogUploader.uploadLock.unlock();
                }
                return;
            }
            case 3: {
                final ClubLogUploader uploader2 = (ClubLogUploader) target;
                final Credentials creds = (Credentials) payload;
                final long ts = token;
                final OperatorDao qsoDao = uploader2.qsoDao;
                final String knownCallsign = creds.callsign;
                final long startTime = creds.sinceMillis;
                // Backfill for one callsign: stored QSOs are read through DatabaseTask kind 0
                // keyed by the start time and callsign, then the chain below skips a QSO that is
                // deleted, changed before startTime, whose normalized county field differs from
                // the callsign, not upload-eligible, or already paired with a record for these
                // keys. Only the survivors get a new record, so a repeated run adds nothing for
                // QSOs already recorded.
                List<StoredQso> all0 = (List<StoredQso>) DatabaseExecutor.run(qsoDao.database, true, false, new DatabaseTask(0, startTime, knownCallsign));
                for (StoredQso qsoEntry0 : all0) {
                    if (qsoEntry0.deletedFlag) {
                    } else if (qsoEntry0.lastChangeMillis < startTime) {
                    } else if (!BelletoUtils.normalizeUpper(qsoEntry0.county).equals(knownCallsign)) {
                    } else if (!uploader2.isUploadEligible(qsoEntry0)) {
                    } else if (qsoDao.findRecordByKeys(qsoEntry0.callsign, knownCallsign) != null) {
                    } else {
                        // The record is stamped with this action's token, not with the QSO's own
                        // times.
                        final ContactRecord row1 = uploader2.buildQsoRecord(qsoEntry0.toQso(), knownCallsign, ts);
                        qsoDao.insertRecord(row1);
                    }
                }
                return;
            }
            case 4: {
                final QsoCompletionController controller15 = (QsoCompletionController) target;
                final ArrayList deletedKeys = (ArrayList) payload;
                final long timeStamp = token;
                final ArrayList records = new ArrayList<>();
                if (deletedKeys.size() > 0) {
                    // rejectElement always throws, so a non-empty batch ends here.
                    CollectionOps.rejectElement(deletedKeys.get(0));
                    throw null;
                }
                if (!records.isEmpty()) {
                    final OperatorDao dao = (OperatorDao) ((SessionAdapter) controller15.session).target;
                    DatabaseExecutor.run(dao.database, false, true, new BatchInsertTask(dao, records, timeStamp));
                }
                // With an empty key list the branch posts DispatchTask kind 24, carrying the
                // controller and that list, to the UI binding.
                final MainActivityBridge activityBridge = ((ActivityBinding) controller15.workflow).bridge;
                final DispatchTask delete = new DispatchTask(24, controller15, deletedKeys);
                ((ActivityBinding) activityBridge.activity.controllers.ui).post(delete);
                return;
            }
            case 5: {
                AppSupport component = (AppSupport) this.target;
                long slotStart = this.token;
                PhaseLockedAction action = (PhaseLockedAction) this.payload;
                // Kind 5 runs the action only if the transmit slot is still free and still the one
                // it was scheduled for; otherwise it returns without running it or reporting
                // anything.
                MainActivityBridge phaseLock0 = (MainActivityBridge) component.primary;
                boolean running0 = phaseLock0.isAlertActive();
                boolean paused0 = phaseLock0.activity.alertsPaused;
                boolean autoTxReserved0 = phaseLock0.activity.txCoordinator.pending;
                // txState.second is the activity's TransmitTracker: a QSO transmission blocks the
                // slot while it is keyed or still waiting to key.
                TransmitTracker qsoTx0 = (TransmitTracker) phaseLock0.activity.txState.second;
                boolean qsoTxPending0 = qsoTx0.isTransmitting() || qsoTx0.pending.active;
                boolean callerActive0 = phaseLock0.activity.alertState.isActive();
                long nowMillis0 = phaseLock0.getClockMillis();
                // Free means: bridge alert active, alerts not paused, no auto-TX reservation
                // pending, no QSO transmission keyed or waiting, and the activity's alertState
                // inactive.
                boolean slotAvailable0 = running0 && !paused0 && !autoTxReserved0 && !qsoTxPending0 && !callerActive0;
                // Exact equality with the clock: for a token of 15000, a clock reading of 15000
                // lets the action run, while 15001 or any other reading drops it.
                boolean slotStillPhaseLocked0 = slotStart == nowMillis0;
                if (slotAvailable0 && slotStillPhaseLocked0) {
                    action.run();
                    return;
                }
                return;
            }
            case 6: {
                final LotwUploadManager manager5 = (LotwUploadManager) this.target;
                final QsoRecord2 qso3 = (QsoRecord2) this.payload;
                final long timestampMillis3 = token;
                try {
                    // Admission and scheduling sit in separate try blocks, so failing to load the
                    // delivery state or submit the upload task is logged as ADMISSION_FAILED
                    // without stopping the report scheduling below.
                    final LotwDeliveryState state2 = manager5.stateStore.loadLotwDelivery();
                    if (state2.enabled) {
                        // Upload work is submitted only when LoTW delivery is enabled: WorkTask
                        // kind 7 wraps TaskRunnable6 kind 3 carrying the manager, the QSO, the
                        // loaded state and the token.
                        manager5.database.submit(new WorkTask(7, new TaskRunnable6(manager5, qso3, state2, timestampMillis3, 3)));
                    }
                } catch (RuntimeException | LinkageError error) {
                    manager5.logger.publish("LOTW|event=ADMISSION_FAILED|record=" + qso3.recordId + "|error=" + error.getClass().getSimpleName());
                }
                try {
                    manager5.scheduleReport(timestampMillis3);
                    manager5.refreshStatusMap();
                    // The status map is refreshed before summary is read, and the scheduler runs
                    // only when enabled with at least one pending item; failures in this block log
                    // QUEUE_FAILED.
                    if (manager5.summary.enabled && manager5.summary.pending > 0) {
                        manager5.workScheduler.schedule();
                    }
                } catch (RuntimeException | LinkageError error) {
                    manager5.logger.publish("LOTW|event=QUEUE_FAILED|record=" + qso3.recordId + "|error=" + error.getClass().getSimpleName());
                }
                return;
            }
            case 7: {
                final LotwUploadManager manager6 = (LotwUploadManager) this.target;
                final LotwDeliveryState state12 = (LotwDeliveryState) this.payload;
                // The token, named openUrl here, becomes the second SweepStatus argument of every
                // row inserted below.
                final long openUrl = token;
                final OperatorDao qsoDao6 = manager6.qsoDao;
                final List<StoredQso> all16 = (List<StoredQso>) qsoDao6.findAllRecords();
                // Same skip chain as the ClubLog backfill but against the loaded delivery state:
                // deleted QSOs, QSOs changed before sinceMillis, other callsigns, non-uploadable
                // QSOs and QSOs that already have an activity record are left alone. Each
                // remaining QSO gets one SweepStatus holding its start time, the callsign pair and
                // its encoded contact identity.
                for (StoredQso qsoEntry16 : all16) {
                    if (qsoEntry16.deletedFlag) {
                    } else if (qsoEntry16.lastChangeMillis < state12.sinceMillis) {
                    } else if (!state12.callsign.equals(BelletoUtils.normalizeUpper(qsoEntry16.county))) {
                    } else if (!manager6.isUploadable(qsoEntry16)) {
                    } else if (qsoDao6.findActivityRecord(qsoEntry16.callsign, state12.callsign) != null) {
                    } else {
                        qsoDao6.insertActivity(new SweepStatus(qsoEntry16.startMillis, openUrl, qsoEntry16.callsign, state12.callsign, LotwUploadManager.encodeContactIdentity(qsoEntry16.toQso())));
                    }
                }
                return;
            }
            case 8: {
                final OperatorPanel controller17 = (OperatorPanel) this.target;
                final long identity0 = this.token;
                final TripletKey loaded2 = (TripletKey) this.payload;
                // Stale-result guard: the branch acts only if the panel's callback counter still
                // equals the token. If loads were started with identities 3 and then 4, a late
                // result for 3 finds 4 and is discarded.
                if (((AtomicLong) controller17.callback).get() == identity0) {
                    AccountState state13 = loaded2.first;
                    AccountState accountState = AccountState.UNAVAILABLE;
                    LotwBackupDialogController result = (LotwBackupDialogController) controller17.gpsState;
                    // An UNAVAILABLE account shows the fixed unavailable text; the title view is
                    // touched only when it is non-null.
                    if (state13 == accountState) {
                        TextView historyTitle = result.historyTitle;
                        if (historyTitle != null) {
                            historyTitle.setText(R.string.lotw_history_reviews_unavailable);
                            result.historyTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        final IndexedEntries entries0 = loaded2.second;
                        int total1 = entries0.index;
                        List previews = entries0.entries;
                        final Context localErrorMessage = result.activity;
                        View historyTitle = result.historyTitle;
                        if (historyTitle != null) {
                            // A total of zero or less hides the title. Otherwise the text is the
                            // plural heading for total, one line per preview band, and a plural
                            // 'more' line for total minus the preview count when previews fall
                            // short: total 7 with 5 previews gives the heading, 5 band lines and a
                            // 'more' line for 2; total 3 with 3 previews gives no 'more' line.
                            if (total1 <= 0) {
                                historyTitle.setVisibility(View.GONE);
                            } else {
                                final String title = localErrorMessage.getResources().getQuantityString(R.plurals.lotw_history_reviews_heading, total1, new Object[] { total1 });
                                final StringBuilder summary = new StringBuilder(title);
                                for (final QsoDigest preview : (List<QsoDigest>) previews) {
                                    summary.append('\n').append(preview.band);
                                }
                                if (total1 > previews.size()) {
                                    summary.append('\n').append(localErrorMessage.getResources().getQuantityString(R.plurals.lotw_history_reviews_more, total1 - previews.size(), new Object[] { total1 - previews.size() }));
                                }
                                result.historyTitle.setText((CharSequence) summary.toString());
                                result.historyTitle.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                final OperatorPanel controller18 = (OperatorPanel) this.target;
                final long identity1 = token;
                final String message = (String) this.payload;
                // Same identity guard as kind 8 but against the statusText counter; a stale
                // message is dropped silently.
                if (identity1 == ((AtomicLong) controller18.statusText).get()) {
                    ((LotwBackupDialogController) controller18.gpsState).setResultText(message);
                }
                return;
            }
            case 10: {
                final TuneWorkflow controller19 = (TuneWorkflow) this.target;
                final Band action = (Band) this.payload;
                final long generation11 = token;
                // safetyPending is cleared under the workflow's monitor even when checkCapability
                // throws; the exception itself still leaves run().
                try {
                    controller19.checkCapability(action, generation11);
                }
                finally {
                    synchronized (controller19) {
                        controller19.safetyPending = false;
                    }
                }
                return;
            }
            case 11: {
                final PositionTracker manager = (PositionTracker) this.target;
                final TileIterator next0 = (TileIterator) this.payload;
                final long generation0 = token;
                final AtomicBoolean inFlight = manager.inFlight;
                TileSet tile0 = null;
                boolean within = false;
                try {
                    tile0 = next0.next();
                    // A tile is in range if next() returns null normally. If next() throws, the
                    // tile stays null and in-range is false, so both cases count as exhausted.
                    // The tile loader (TaskRunner2 kind 29) says whether the tile is stored now.
                    within = tile0 == null || manager.taskRunner.loadBitmap(new IntTriple(tile0.zoom, tile0.x, tile0.y));
                } catch (RuntimeException | LinkageError ignored) {
                }
                // exhausted is true both when the iterator returned no tile and when next() threw.
                final boolean exhausted = tile0 == null;
                try {
                    // inFlight stays set only when switchFunction returns true; a false result, or
                    // any runtime or linkage error, including a null result failing to unbox,
                    // clears it.
                    if ((Boolean) manager.switchFunction.apply(new PendingClearTask(manager, generation0, exhausted, within))) {
                        return;
                    }
                } catch (RuntimeException | LinkageError error) {
                    inFlight.set(false);
                    return;
                }
                inFlight.set(false);
                return;
            }
            case 12: {
                final ClockHost ownerController0 = (ClockHost) this.target;
                final Candidate candidate0 = (Candidate) this.payload;
                final long scheduledSlot = token;
                // Kind 12 applies an operator-confirmed AP decode; the token is the slot start
                // recorded when confirmation was offered, and any change in the coordinator's
                // current slot start makes it expire with only a notice.
                final DecodeQueue decodeQueue = ((MainActivityBridge) ownerController0.bridge).activity.components.decodeQueue;
                final long currentSlotStart = ((TxCoordinator) decodeQueue.coordinator).currentStatus().second;
                final ReceiveHostAdapter receive = (ReceiveHostAdapter) decodeQueue.receiveHost;
                if (currentSlotStart != scheduledSlot) {
                    receive.showNotice("AP confirmation expired after transmit was stopped. Select the station again if desired.");
                } else {
                    final ApDecodeMode mode0 = receive.activity.settings.loadDecodePolicy();
                    // OFF and SHOW_ONLY policies only show the display-only notice; a null
                    // candidate under any other policy ends the branch with no message.
                    if (mode0 != ApDecodeMode.OFF && mode0 != ApDecodeMode.SHOW_ONLY) {
                        if (candidate0 != null) {
                            final ReceiveHostAdapter host0 = (ReceiveHostAdapter) decodeQueue.receiveHost;
                            final MainActivity activity0 = host0.activity;
                            final Band operatorBand = ((ClockHost) activity0.services.clock).getOperatingBand();
                            // Rejected when the candidate's qso value differs from the current UI
                            // mode, or when an operating band is known and differs from the
                            // candidate's prediction; with no operating band only the mode is
                            // checked.
                            if (candidate0.qso != ((ActivityBinding) activity0.controllers.ui).currentMode() || operatorBand != null && candidate0.prediction != operatorBand) {
                                host0.showStatus("That decoded row is from another mode or band. Select a current decode.");
                            } else {
                                // Rebuilds the candidate with every argument copied from
                                // candidate0 except that frame-kind position, which becomes
                                // FrameKind.OPERATOR.
                                final Candidate operatorCandidate = new Candidate(candidate0.qso, candidate0.timestamp, candidate0.primaryScore, candidate0.secondaryScore, candidate0.retries, candidate0.text, candidate0.kind, candidate0.source, candidate0.note, candidate0.target, candidate0.reference, candidate0.label, FrameKind.OPERATOR, candidate0.confidence, candidate0.active, candidate0.prediction, candidate0.context);
                                // The window time is the candidate timestamp floored to its slot,
                                // and the window holds just this one candidate.
                                final long aggregate0a = BelletoUtils.floorToSlot(operatorCandidate.timestamp, operatorCandidate.qso);
                                final String aggregateText0 = "operator accepted AP: " + operatorCandidate.text;
                                final SpotWindow operatorRecord0 = new SpotWindow(operatorCandidate.qso, aggregate0a, aggregateText0, Collections.singletonList(operatorCandidate), operatorCandidate.prediction);
                                final String clickClose = ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.stationProfile.callsign();
                                final boolean responseTransmit0 = ((CycleController) decodeQueue.cycle).isAutomatic();
                                final SpotTracker spotTracker0a = (SpotTracker) decodeQueue.spotTracker;
                                // Append and version increment share one synchronized block on the
                                // tracker, so code that locks the tracker sees both changes or
                                // neither.
                                synchronized (spotTracker0a) {
                                    spotTracker0a.records.append(operatorRecord0);
                                    final SpotTracker spotTracker0 = spotTracker0a;
                                    ++spotTracker0.version;
                                }
                                final boolean acceptedForActiveQso;
                                final boolean applied0;
                                // Under the active session's monitor the priority reply is
                                // computed, then the AP decode counts for the active QSO only when
                                // a session is active and its call matches candidate0.note; only
                                // then are the deduped OPERATOR spots applied with that reply.
                                synchronized ((QsoSession) decodeQueue.activeQso) {
                                    final CqMessage txRequest0 = ((QsoQueueManager) decodeQueue.queueManager).findPriorityReply(operatorRecord0, clickClose, responseTransmit0);
                                    boolean bl;
                                    if (((QsoSession) decodeQueue.activeQso).isActive() && BelletoUtils.sameCall(((QsoSession) decodeQueue.activeQso).getCallSign(), candidate0.note)) {
                                        bl = true;
                                    } else {
                                        bl = false;
                                    }
                                    acceptedForActiveQso = bl;
                                    if (acceptedForActiveQso) {
                                        applied0 = ((QsoSession) decodeQueue.activeQso).applyReceived(((SpotTracker) decodeQueue.spotTracker).sampleBuffer.dedupeSpots(operatorRecord0, "OPERATOR"), txRequest0);
                                    } else {
                                        applied0 = false;
                                    }
                                }
                                ((RuntimeServiceHub) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.controllers.runtimeHub).showDecodes();
                                ((ActivityBinding) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.controllers.ui).logMessage("AP decode accepted by operator: call=" + candidate0.note + " text='" + candidate0.text + "'");
                                // For the active QSO the hunter stops, the acceptance time is
                                // recorded and the TX owner cleared only if the spots were
                                // applied, displays refresh and the decode queue is cleared;
                                // otherwise the operator candidate is deferred in the queue.
                                if (acceptedForActiveQso) {
                                    ((Hunter) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.controllers.hunter).stopForOperator();
                                    ((ClockHost) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.services.clock).logEvent("operator-accepted AP");
                                    if (applied0) {
                                        final ReceiveHostAdapter receiveHostAdapter = (ReceiveHostAdapter) decodeQueue.receiveHost;
                                        final long acceptedAt0a = ((ActivityBinding) receiveHostAdapter.activity.controllers.ui).currentMillis();
                                        final long acceptedAt0 = acceptedAt0a;
                                        final String txRequest0b = candidate0.note;
                                        receiveHostAdapter.activity.sessionHolder.recordAccepted(acceptedAt0, txRequest0b);
                                    }
                                    ((ReceiveHostAdapter) decodeQueue.receiveHost).showNotice("Accepted AP decode for active QSO: " + operatorCandidate.text);
                                    if (applied0) {
                                        ((TxCoordinator) decodeQueue.coordinator).clearOwner();
                                    }
                                    // The session's attempts value (its TX offset, QsoSession.getAttempts)
                                    // is pushed to the TX panel only while the session is active and the
                                    // radio is not enabled, as QsoSelector does after a rollback.
                                    if (((QsoSession) decodeQueue.activeQso).isActive() && !((MainPanelController) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.services.panels).isRadioEnabled()) {
                                        final ReceiveHostAdapter receiveHostAdapter2 = (ReceiveHostAdapter) decodeQueue.receiveHost;
                                        final int attempts = ((QsoSession) decodeQueue.activeQso).getAttempts();
                                        ((MainPanelController) receiveHostAdapter2.activity.services.panels).setTxOffset(attempts);
                                    }
                                    ((ClockHost) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.services.clock).updateDisplay();
                                    ((RuntimeServiceHub) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.controllers.runtimeHub).showWorkflow();
                                    ((ClockHost) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.services.clock).refresh();
                                    decodeQueue.clear();
                                    ((ClockHost) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.services.clock).logInfo("operator-accepted AP");
                                } else {
                                    decodeQueue.deferCandidate(operatorCandidate);
                                }
                            }
                        }
                    } else {
                        ((ReceiveHostAdapter) decodeQueue.receiveHost).showNotice("AP decode is display-only under the current Station Setup policy.");
                    }
                }
                return;
            }
            case 13: {
                RadioOperatingController controller1 = (RadioOperatingController) target;
                CqOverrides clock1 = (CqOverrides) payload;
                long timestampMillis = token;
                try {
                    // Kind 13 persists CQ overrides: with no repository nothing is stored;
                    // otherwise, while holding the repository's monitor, the overrides snapshot at
                    // the token time is submitted as DispatchTask kind 19 inside WorkTask kind 7.
                    QsoLogRepository repository = ((LogbookManager) controller1.first).database;
                    if (repository != null) {
                        synchronized (repository) {
                            ActivityStateHolder syncService = repository.syncService;
                            ArrayList snapshot = CqOverrides.snapshotList(clock1.snapshotAt(timestampMillis));
                            OperatorDataDatabase database = syncService.dao.database;
                            DispatchTask store = new DispatchTask(19, syncService, snapshot);
                            database.submit(new WorkTask(7, store));
                        }
                    }
                } catch (RuntimeException error) {
                    ((SessionHost) controller1.third).binding.bridge.logByKind("CQ candidate override persistence failed: " + error.getMessage());
                    ((SessionHost) controller1.third).binding.bridge.logWarning(
                            "CQ candidate preference could not be stored.");
                } catch (LinkageError error) {
                    ((SessionHost) controller1.third).binding.bridge.logByKind("CQ candidate override persistence failed: " + error.getMessage());
                    ((SessionHost) controller1.third).binding.bridge.logWarning(
                            "CQ candidate preference could not be stored.");
                }
                return;
            }
            case 14: {
                final QsoSyncManager controller20 = (QsoSyncManager) this.target;
                final QsoRecord2 input = (QsoRecord2) this.payload;
                final long timestamp = token;
                final DensityHolder logger0 = (DensityHolder) controller20.generation;
                final LocalBookHolder synchronizer0 = (LocalBookHolder) controller20.lotwSpots;
                try {
                    // With an active logbook the QSO is enqueued, then everything is pushed and a
                    // QRZ sync scheduled; without one it only goes through sendDeferred. The
                    // logbook is read twice, so the second check sees its state after the first
                    // call.
                    if (synchronizer0.getActiveLogbook() != null) {
                        synchronizer0.enqueueUpload(input, timestamp);
                    } else {
                        synchronizer0.sendDeferred(input, timestamp);
                    }
                    if (synchronizer0.getActiveLogbook() != null) {
                        synchronizer0.pushAll(timestamp);
                        controller20.scheduleQrzSync("qso-commit");
                    }
                } catch (RuntimeException error) {
                    logger0.logMessage("QRZ_LOGBOOK|event=COMMIT_RECONCILE_FAILED|record=" + input.recordId + "|error=" + error.getClass().getSimpleName());
                } catch (LinkageError error) {
                    logger0.logMessage("QRZ_LOGBOOK|event=COMMIT_RECONCILE_FAILED|record=" + input.recordId + "|error=" + error.getClass().getSimpleName());
                } finally {
                    // refreshQrzState runs in finally after success or failure, and its own
                    // failure is logged as STATUS_REFRESH_FAILED rather than thrown.
                    try {
                        controller20.refreshQrzState();
                    } catch (RuntimeException error) {
                        logger0.logMessage("QRZ_LOGBOOK|event=STATUS_REFRESH_FAILED|error=" + error.getClass().getSimpleName());
                    } catch (LinkageError error) {
                        logger0.logMessage("QRZ_LOGBOOK|event=STATUS_REFRESH_FAILED|error=" + error.getClass().getSimpleName());
                    }
                }
                return;
            }
            case 15: {
                final LocalBookHolder controller21 = (LocalBookHolder) this.target;
                final QrzSyncRecord current = (QrzSyncRecord) this.payload;
                final long timestamp2 = token;
                // Kind 15 re-inserts the sync record with status VERIFIED, two string fields
                // emptied, the boolean true and the token in one timestamp position, other fields
                // copied; a session found by the record's key is then passed to deleteSession as a
                // copy with the token placed after validatedAtMillis.
                controller21.store.insertOperatorEntry(new QrzSyncRecord(current.callsign, current.key, "VERIFIED", current.reference, "", "", current.timestamp, true, current.attempts, timestamp2, current.remoteId, current.remoteDetail));
                final LocalBook entity11 = controller21.store.findSessionById(current.key);
                if (entity11 != null) {
                    controller21.store.deleteSession(new LocalBook(entity11.id, entity11.ownerCallsign, entity11.name, entity11.startDate, entity11.endDate, entity11.enabled, entity11.baselineComplete, entity11.validatedAtMillis, timestamp2, entity11.historyNextLogId));
                }
                return;
            }
            case 16: {
                final LocalBookHolder controller22 = (LocalBookHolder) this.target;
                final StoredQso local = (StoredQso) this.payload;
                final long timestamp3 = token;
                final OperatorDao dao1 = controller22.store;
                // Kind 16 gives the local QSO one HISTORICAL_LOCAL_ONLY entry per logbook from
                // query kind 18 that lacks an entry for its callsign; logbooks that already have
                // one are skipped, so a rerun inserts nothing new.
                final List<LocalBook> existing = (List<LocalBook>) DatabaseExecutor.run(dao1.database, true, false, new ReadOperatorQueries(18));
                for (LocalBook entity16 : existing) {
                    if (dao1.findOperatorEntry(local.callsign, entity16.id) != null) {
                    } else {
                        final QrzSyncRecord record13 = controller22.createRecord(local, entity16, 1, "HISTORICAL_LOCAL_ONLY", "QRZ upload was disabled when this QSO was logged.", timestamp3);
                        dao1.insertOperatorEntry(record13);
                    }
                }
                return;
            }
            case 17: {
                final LocalBookHolder controller23 = (LocalBookHolder) this.target;
                final LocalBook record14 = (LocalBook) this.payload;
                final long timestamp4 = token;
                final OperatorDao dao2 = controller23.store;
                // The logbook's id is used as the callsign key for both queries below.
                final String callsign = record14.id;
                final OperatorDataDatabase_Impl database = dao2.database;
                List<QrzSyncRecord> sessions = (List<QrzSyncRecord>) DatabaseExecutor.run(database, true, false, new SyncQueryTask(19, callsign));
                for (final QrzSyncRecord record15 : sessions) {
                    // Records in logbook state 2 that were already uploaded are marked
                    // LOCAL_QSO_DELETED for review; every other record goes through
                    // SyncStatementTask kind 6 instead.
                    if (EnumCodes.parseLogbookState(record15.status) == 2 && record15.uploaded) {
                        controller23.markBlocked(record15, "LOCAL_QSO_DELETED", "Local QSO was deleted after an upload attempt. Review QRZ before recording this contact again.", timestamp4);
                    } else {
                        DatabaseExecutor.run(database, false, true, new SyncStatementTask(6, record15.callsign, callsign));
                    }
                }
                // After that pass, each local QSO from query kind 8 is recorded again against this
                // logbook with the token.
                List<StoredQso> localQsos = (List<StoredQso>) DatabaseExecutor.run(database, true, false, new SyncQueryTask(8, callsign));
                for (StoredQso local2 : localQsos) {
                    controller23.recordLocal(local2, record14, timestamp4);
                }
                return;
            }
            case 18: {
                final DecodeQueue service0 = (DecodeQueue) this.target;
                final PreparedQso pendingStart0 = (PreparedQso) this.payload;
                final long replacementStart0 = token;
                final ReceiveHostAdapter host = (ReceiveHostAdapter) service0.receiveHost;
                final MainActivity activity = host.activity;
                // Kind 18 re-arms a missed transmission only if the coordinator's slot still holds
                // this very PreparedQso, compared by reference, and the alert state is active;
                // otherwise it only logs that it was not deferred.
                if (activity.txCoordinator.slot.getValue() == pendingStart0 && activity.alertState.isActive()) {
                    final CqMessage replacementTarget0 = pendingStart0.target;
                    final String replacementMessage0 = pendingStart0.message;
                    final OperatorId replacementSlot0 = pendingStart0.slot;
                    final SessionAdapter replacementCycle0 = pendingStart0.waveform;
                    final TimeSlotMode replacementCycleIndex0 = TimeSlotMode.ROUTINE;
                    final Rr73Message replacementOwner0 = pendingStart0.listener;
                    // A prepared frame with a listener must carry that listener's message; on
                    // mismatch throwIllegalMessage is called and no replacement is installed.
                    if (replacementOwner0 != null && !replacementOwner0.toMessage().equals(replacementMessage0)) {
                        RemoteDataLoader.throwIllegalMessage("Fox identity must describe the prepared frame.");
                    } else {
                        // The replacement keeps target, message, slot, waveform and listener,
                        // takes the token as its new start time and always uses
                        // TimeSlotMode.ROUTINE.
                        final PreparedQso replacement0 = new PreparedQso(replacementTarget0, replacementMessage0, replacementStart0, replacementSlot0, replacementCycle0, replacementCycleIndex0, replacementOwner0);
                        final ReferenceSlot replacementReference0 = activity.txCoordinator.slot;
                        // Cleanup runs before the swap, and markActive and markIdle bracket the
                        // set with markIdle in finally, so the lock is marked idle even if set
                        // throws.
                        replacementReference0.runCleanup();
                        final RuntimeServiceHub phaseLock0 = replacementReference0.lock;
                        phaseLock0.markActive();
                        try {
                            replacementReference0.slot.set(replacement0);
                        } finally {
                            phaseLock0.markIdle();
                        }
                        host.logMessage("Missed QSO TX automatically re-armed: message='" + replacementMessage0 + "' oldSlot=" + DateFormatters.formatLong(pendingStart0.startTime) + " newSlot=" + DateFormatters.formatLong(replacementStart0));
                        ((ClockHost) activity.services.clock).refresh();
                        // The replacement is handed to RadioTask kind 11 on the main handler after
                        // 75 ms, following the clock refresh.
                        activity.mainHandler.postDelayed(new RadioTask(11, service0, replacement0), 75L);
                    }
                } else {
                    host.logMessage("Missed QSO TX not deferred: active draft changed or QSO ended");
                }
                return;
            }
            case 19: {
                refreshInventory();
                return;
            }
            case 20: {
                runSweepRequest();
                return;
            }
            case 21: {
                completeTerrain();
                return;
            }
            default: {
                // Default flush: each event string goes to the sink in order; a sink failure
                // reports 1 to onStart and moves on to the next event.
                EventBatchFlusher columns = (EventBatchFlusher) this.target;
                ArrayList events = (ArrayList) this.payload;
                long scopeId = this.token;
                LongConsumer output = columns.onFinish;
                try {
                    // The size is read once, so events added to the list during the flush are not
                    // sent.
                    int size = events.size();
                    for (int i = 0; i < size; i++) {
                        String event = (String) events.get(i);
                        try {
                            columns.sink.accept(event);
                        } catch (RuntimeException | LinkageError e3) {
                            columns.onStart.accept(1L);
                        }
                    }
                } finally {
                    // onFinish always receives the negated scope id, even when a cast or the list
                    // access throws: scope 42 yields -42.
                    output.accept(-scopeId);
                }
            }
        }
    }

    /**
     * Kind 19: the token is a refresh generation checked against the refresher under its monitor
     * before any presentation work.
     */
    private void refreshInventory() {
        InventoryRefresher refresher = (InventoryRefresher) this.target;
        long generation = this.token;
        ActionContext report = (ActionContext) this.payload;
        boolean rerun = true;
        boolean cleanup = false;
        boolean dirty = false;
        synchronized (refresher) {
            // A closed refresher only clears scheduled and stops.
            if (refresher.closed) {
                refresher.scheduled = false;
                return;
            }
            // A stale generation, e.g. token 4 while the refresher is at 5, skips applyScan and
            // goes straight to finishRefresh; a current one takes the dirty flag and resets it, so
            // changes after this point set it again for the next pass.
            cleanup = generation != refresher.generation;
            dirty = refresher.dirty;
            if (!cleanup) {
                refresher.dirty = false;
            }
        }
        if (cleanup) {
            refresher.finishRefresh();
            return;
        }
        try {
            // The scan is applied outside the lock; a failure is logged to file, and a failure of
            // that logging is swallowed so the finally still decides the rerun.
            refresher.presenter.applyScan(report, dirty);
        } catch (RuntimeException | LinkageError error) {
            try {
                ((RadioInventory) refresher.presenter.controller).panel.host.host.logInfoToFile("Radio inventory presentation unavailable: " + error);
            } catch (RuntimeException | LinkageError ignored) {
            }
        } finally {
            synchronized (refresher) {
                // Another pass runs only when the refresher is open and rerun is set; in every
                // other case scheduled is cleared.
                rerun = refresher.closed || !refresher.rerun ? false : true;
                if (!rerun) {
                    refresher.scheduled = false;
                }
            }
            if (rerun) {
                refresher.finishRefresh();
            }
        }
    }

    /**
     * Kind 20 runs the sweep with the token as its generation.
     */
    private void runSweepRequest() {
        SwrSweepController controller = (SwrSweepController) this.target;
        SweepRequest request = (SweepRequest) this.payload;
        long generation = this.token;
        try {
            controller.runSweep(request, generation);
        } finally {
            synchronized (controller) {
                // checking (set by Panel before it queued the plan check) is reset under the
                // controller monitor whether or not runSweep throws.
                controller.checking = false;
            }
        }
    }

    private void completeTerrain() {
        TerrainCacheManager manager = (TerrainCacheManager) this.target;
        long generation = this.token;
        GeoPoint location = (GeoPoint) this.payload;
        // profile stays null when the fetch throws; error is empty on success, a fixed message for
        // an invalid profile, or the described exception.
        HorizonProfile profile = null;
        String error;
        try {
            long nowMillis = TimeSource.wallClock.getAsLong();
            profile = RemoteDataLoader.fetchTerrain(location, nowMillis);
            error = !profile.isValid() ? "Incomplete terrain response" : "";
        } catch (Exception | LinkageError exception) {
            error = TerrainCacheManager.describeError(exception);
        }
        try {
            // The outcome goes to the manager as a kind 8 cache entry with the generation,
            // location, profile and error; a dispatch failure is reported rather than thrown.
            manager.dispatch(new HorizonProfileCacheEntry(manager, generation, location, profile, error, 8));
        } catch (RuntimeException | LinkageError failure) {
            manager.reportError("Terrain completion dispatch failed: " + TerrainCacheManager.describeError(failure));
        }
    }
}
