/*
 * Runs one of many small background or follow-up jobs, chosen by the kind field and fed by the
 * untyped owner, first and second slots and the long slot that the constructors fill. Each case
 * casts those slots to the types it expects, so a constructor call must pair its kind with
 * matching argument types. The long slot is often a request generation, compared with the owner's
 * current one to drop stale work. Other cases use it as a frequency in hertz, a queue timestamp or
 * a count of lost events. Some cases hand work on to a new TaskRunnable6 of another kind: case 0
 * produces a kind 1 task, and case 12 produces a kind 11 task.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import app.belleto.app.SotaCatalogDatabase_Impl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class TaskRunnable6 implements Runnable {

    /**
     * Selects the branch in run. Values 0 through 15 each have a case, and any other value falls
     * to the batch-release branch.
     */
    public final int kind;

    public final Object owner;
    public final Object first;
    public final Object second;
    /**
     * A raw long whose meaning depends on kind, as described at each case in run.
     */
    public final long generation;

    /**
     * Builds the kind 1 delivery task. The result goes in first and the callback in second, which
     * is the order case 1 reads them back in.
     */
    public TaskRunnable6(ClosableGuard owner, long generation, DispatchingConsumer2 callback, LocationSearchResult result) {

        this.kind = 1;
        this.owner = owner;
        this.generation = generation;
        this.second = callback;
        this.first = result;
    }

    /**
     * The three general constructors differ only in where the long sits in the argument list. Each
     * one copies its arguments unchanged into the same-named fields.
     */
    public TaskRunnable6(Object owner, long generation, Object first, Object second, int kind) {

        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.first = first;
        this.second = second;
    }

    public TaskRunnable6(Object owner, Object first, long generation, Object second, int kind) {

        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.generation = generation;
        this.second = second;
    }

    public TaskRunnable6(Object owner, Object first, Object second, long generation, int kind) {

        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.kind) {

            case 0: {
                final ClosableGuard owner = (ClosableGuard) this.owner;
                final long generation = this.generation;
                final Supplier supplier = (Supplier) this.first;
                final DispatchingConsumer2 callback = (DispatchingConsumer2) this.second;
                // Work is dropped when the guard is closed or its version no longer equals the
                // generation captured at submission, so a newer request supersedes this one.
                if (owner.closed || owner.version != generation) {
                    return;
                }
                LocationSearchResult result;
                // Runtime failures and linkage errors from the supplier become an error result
                // instead of escaping, so the callback still receives an answer.
                try {
                    result = (LocationSearchResult) supplier.get();
                } catch (RuntimeException | LinkageError e) {
                    result = LocationSearchResult.fromError(e);
                }
                // The result is wrapped as a kind 1 task and handed to the guard's consumer. Case
                // 1 repeats the staleness check because a close or a newer request can happen in
                // between.
                owner.guard.accept(new TaskRunnable6(owner, generation, callback, result));
                return;
            }

            case 1: {
                final ClosableGuard owner = (ClosableGuard) this.owner;
                final long generation = this.generation;
                final DispatchingConsumer2 callback = (DispatchingConsumer2) this.second;
                final LocationSearchResult result = (LocationSearchResult) this.first;
                if (owner.closed || owner.version != generation) {
                    return;
                }
                callback.accept(result);
                return;
            }

            case 2: {
                final ClubLogUploader owner = (ClubLogUploader) this.owner;
                final QsoRecord2 qso = (QsoRecord2) this.first;
                final Credentials credentials = (Credentials) this.second;
                final long generation = this.generation;
                final OperatorDao dao = owner.qsoDao;
                // The QSO is looked up again by record id, and missing or deleted rows are not
                // queued.
                final StoredQso stored = dao.findEntityByKey(qso.recordId);
                if (stored == null || stored.deletedFlag) return;
                final long acceptedAt = stored.lastChangeMillis;
                final long snapshotChange = credentials.changeMillis;
                final String logbookCall = credentials.logbookCall;
                // A stored row whose last change is older than the snapshot's change time is
                // skipped. For example, a row changed at 1000 ms against a snapshot at 1500 ms
                // returns without inserting, while equal times pass.
                if (acceptedAt < snapshotChange) return;
                if (!owner.isUploadEligible(stored)) return;
                // An existing record for this record id and logbook call means the QSO is already
                // queued, so no duplicate row is inserted.
                final ContactRecord existing = dao.findRecordByKeys(qso.recordId, logbookCall);
                if (existing != null) return;
                dao.insertRecord(owner.buildQsoRecord(qso, logbookCall, generation));
                return;
            }

            case 3: {
                final LotwUploadManager owner = (LotwUploadManager) this.owner;
                final QsoRecord2 qso = (QsoRecord2) this.first;
                final LotwDeliveryState delivery = (LotwDeliveryState) this.second;
                final long generation = this.generation;
                final OperatorDao dao = owner.qsoDao;
                final StoredQso stored = dao.findEntityByKey(qso.recordId);
                // Same gate as case 2: a missing or deleted stored QSO is not queued.
                if (stored == null || stored.deletedFlag) return;
                final long acceptedAt = stored.lastChangeMillis;
                final long snapshotChange = delivery.changeMillis;
                final String logbookCall = delivery.logbookCall;
                if (acceptedAt < snapshotChange) return;
                // Unlike case 2, the QSO's station callsign, upper-normalized, must exactly equal
                // the delivery's logbook call. That call must be non-null here, or equals would
                // throw.
                if (!logbookCall.equals(BelletoUtils.normalizeUpper(qso.stationCallsign))) return;
                if (!owner.isUploadable(stored)) return;
                // An existing activity row for this record id and call stops the insert, so each
                // pair is stored at most once.
                final SweepStatus existing = dao.findActivityRecord(qso.recordId, logbookCall);
                if (existing != null) return;
                // The new row stores the QSO start time, the long slot, the record id, the logbook
                // call and an identity string encoded from the QSO.
                dao.insertActivity(new SweepStatus(qso.startMillis, generation, qso.recordId, logbookCall,
                        LotwUploadManager.encodeContactIdentity(qso)));
                return;
            }

            case 4: {
                final OperatorPanel owner = (OperatorPanel) this.owner;
                final String account = (String) this.first;
                final String password = (String) this.second;
                // Here the long slot is the UI generation, carried through unchanged to the
                // UiUpdate posted at the end.
                final long generation = this.generation;
                final ReceiveWindowHistory lotw = (ReceiveWindowHistory) owner.dimens;
                final String stationCall = ((SettingsStore) ((LogbookRepository) owner.txSession).sessionKey).getCallsign();
                final long currentTime = ((LogbookRepository) owner.txSession).hostTime();
                // The station callsign is read from settings and upper-normalized before
                // validation. The account name entered is checked separately and does not have to
                // match it.
                final String callsign = BelletoUtils.normalizeUpper(stationCall);
                String summary;
                check: {
                    // An invalid callsign ends the check before any network call and before the
                    // request counter advances.
                    if (!Rr73Message.isValidCallsign(callsign)) {
                        summary = "Set Station Setup callsign first.";
                        break check;
                    }
                    final long request;
                    synchronized (lotw) {
                        // Incrementing the version under the lock claims this request. A check
                        // started later raises the version again, and the save below then refuses
                        // this older one.
                        request = ++lotw.version;
                        // The generic message is set now, so any failure that leaves the block
                        // without choosing its own text keeps it.
                        summary = "LoTW report access could not be checked. Try again later.";
                    }
                    try {
                        ((AppSupport) lotw.index).checkLotwAccount(currentTime, account, password, callsign);
                    } catch (LotwReportException e) {
                        // The failure code's ordinal picks the message. Ordinal 7 has no case and
                        // shares the default text with any other unlisted value.
                        switch (EnumSupport.ordinalOf(e.reportCode)) {
                            case 0:
                                summary = "Enter the LoTW web account username and password.";
                                break;
                            case 1:
                                summary = "LoTW report service could not be reached. Check the connection and try again.";
                                break;
                            case 2:
                                summary = "LoTW report service did not return a report. Try again later.";
                                break;
                            case 3:
                                summary = "LoTW is processing another report for this account. Wait for it to finish, then check again.";
                                break;
                            case 4:
                                summary = "LoTW denied report access. Check the LoTW web account login.";
                                break;
                            case 5:
                                summary = "LoTW rejected the web account username or password. Check the login at lotw.arrl.org/lotwuser.";
                                break;
                            case 6:
                                summary = "LoTW returned a web page instead of an ADIF report. Check the LoTW web login or service status; the username may differ from the station callsign.";
                                break;
                            case 8:
                                summary = "LoTW returned a report BelleTo could not read. Try again later.";
                                break;
                            default:
                                summary = "LoTW report access could not be checked.";
                                break;
                        }
                        break check;
                    } catch (IOException | RuntimeException | LinkageError e) {
                        break check;
                    }
                    try {
                        synchronized (lotw) {
                            // Only the latest request may store the login.
                            if (request != lotw.version) {
                                summary = "A newer LoTW report action replaced this check.";
                                break check;
                            }
                            ((SettingsStore) lotw.store).saveLotwLogin(currentTime, account, password, callsign);
                        }
                        // Reached only after both the account check and the save succeed. The
                        // message names the normalized callsign.
                        summary = "LoTW web login checked; QSO searches use " + callsign + ".";
                    } catch (Exception | LinkageError e) {
                        // The store raises GeneralSecurityException undeclared, so it is caught as
                        // Exception.
                        // Verification succeeded here, so a failed save gets its own message.
                        summary = "LoTW accepted the web login, but this device could not save it securely.";
                    }
                }
                ((LotwUploadManager) owner.controller).scheduleReportVerification();
                // Whatever branch set the summary, it is posted to the host thread as a kind 9
                // UiUpdate, together with the caller's generation.
                final String result = summary;
                ((LogbookRepository) owner.txSession).runOnHost(new UiUpdate(owner, generation, result, 9));
                return;
            }

            case 5: {
                final QsoSyncManager owner = (QsoSyncManager) this.owner;
                final AtomicBoolean active = (AtomicBoolean) this.first;
                final long generation = this.generation;
                final Runnable next = (Runnable)this.second;
                // The active flag is raised before any staleness check, so it stays set even when
                // this run then returns early.
                active.set(true);
                // The pending retry handle is cleared only if this task's generation is still
                // current. A newer generation's retry is left in place.
                synchronized (owner) {
                    if (((AtomicLong) owner.generation).get() == generation) {
                        owner.retryTask = null;
                    }
                }
                // Nothing more runs if a newer generation has started or the import is no longer
                // active.
                if (((AtomicLong) owner.generation).get() != generation || !((AtomicBoolean) owner.importActive).get()) return;
                // When this flag is set, the import is stopped with the operator message and next
                // is never run.
                if (((AtomicBoolean) owner.programStates).get()) {
                    owner.stopImport("LoTW history import stopped by operator.");
                    return;
                }
                next.run();
                return;
            }

            case 6: {
                final NwsAlertPresenter owner = (NwsAlertPresenter) this.owner;
                final long generation = this.generation;
                final NwsAlertSet alerts = (NwsAlertSet) this.first;
                final String status = (String) this.second;
                // Results are ignored after close, when no listener is attached, or when a newer
                // refresh has begun.
                if (owner.closed || owner.listener == null || generation != owner.generation) return;
                // Cleared on both the success path and the failure path, so the presenter never
                // stays marked as refreshing.
                owner.refreshing = false;
                // Alerts replace the stored result only when they are present and the status is
                // empty. Otherwise the earlier result stays and only the status message changes,
                // so a failed refresh keeps showing the previous alerts.
                if (alerts != null && status.isEmpty()) {
                    owner.result = alerts;
                    owner.statusMessage = "";
                } else {
                    owner.statusMessage = status;
                }
                owner.presentAlert();
                return;
            }

            case 7: {
                final RadioOperatingController owner = (RadioOperatingController) this.owner;
                final String band = (String) this.first;
                // Here the long slot carries the frequency in hertz, not a generation, and it is
                // passed with band and mode to updateEvent.
                final long frequencyHz = this.generation;
                final String mode = (String) this.second;
                ((LogbookManager) owner.first).updateEvent(frequencyHz, band, mode);
                return;
            }

            case 8: {
                final RadioOperatingController owner = (RadioOperatingController) this.owner;
                final QsoRecord2 qso = (QsoRecord2) this.first;
                // The long slot holds the time the QSO was queued, so started minus it gives the
                // queue delay in the timing log.
                final long generation = this.generation;
                final DispatchingConsumer3 callback = (DispatchingConsumer3) this.second;
                final long started = Clock.nowMillis();
                // In the persistence layout the state persister (fourth) holds the queue whose
                // operating snapshot goes with the QSO into the log.
                final OperatingStatePersister persister = (OperatingStatePersister) owner.fourth;
                // Stays null when no persister exists, and the commit then runs without a radio
                // snapshot.
                ActivityLog snapshot = null;
                long radioSnapshotMs;
                long completedMs;
                WriteResult result;
                // The labeled blocks send both failure points to one fallback. A snapshot failure
                // skips the commit, a commit failure keeps the measured snapshot time, and success
                // jumps past the fallback.
                store: {
                    Throwable failure;
                    lookup: {
                        try {
                            if (persister != null) {
                                snapshot = persister.radioPort.snapshotEntries(Clock.source.getAsLong());
                            }
                            radioSnapshotMs = Clock.nowMillis();
                        } catch (Exception | LinkageError e) {
                            failure = e;
                            // Falling back to started makes the snapshot interval log as zero.
                            radioSnapshotMs = started;
                            break lookup;
                        }
                        try {
                            result = ((LogbookManager) owner.first).commitQso(qso, snapshot);
                            completedMs = Clock.nowMillis();
                            break store;
                        } catch (Exception | LinkageError e) {
                            failure = e;
                        }
                    }
                    completedMs = Clock.nowMillis();
                    // Either failure produces a result with code 4 and the error text, so every
                    // later step sees a non-null result.
                    result = new WriteResult(4, qso, SpotPoller.describeError(failure), false);
                    owner.log("QSO persistent log write failed: " + SpotPoller.describeError(failure));
                }
                owner.notifyQsoIntegration(result);
                // The follow-up is scheduled only when the state persister exists and the result
                // code is neither 3 nor 4.
                if (result != null && result.resultCode != 4 && result.resultCode != 3 && persister != null) {
                    owner.scheduleGuarded(new SwitchTask(28, owner, result.qso),
                            new QueueFailureHandler(owner, 3));
                }
                // For example, queued at 1000, started at 1020, snapshot taken at 1050 and store
                // finished at 1200 logs queueMs=20, snapshotMs=30 and storeMs=150.
                try {
                    // The persistence layout keeps its SessionHost in third, as notifyLogged reads it.
                    ((SessionHost) owner.third).log(
                            "QSO durable commit timing: call=" + qso.callsign
                                    + " queueMs=" + (started - generation)
                                    + " snapshotMs=" + (radioSnapshotMs - started)
                                    + " storeMs=" + (completedMs - radioSnapshotMs)
                                    + " totalMs=" + (Clock.nowMillis() - generation));
                } catch (RuntimeException | LinkageError e) {
                    // Diagnostics must not affect the committed QSO.
                }
                // The callback runs on every path, including failure, after the timing log. It
                // reads a QsoResult, made from the write result as notifyQsoIntegration makes it.
                callback.accept(new QsoResult(result.resultCode, result.qso, result.note, result.isSuccess()));
                return;
            }

            case 9: {
                final LocalBookHolder owner = (LocalBookHolder) this.owner;
                final QsoRecord2 qso = (QsoRecord2) this.first;
                final LocalBook reference = (LocalBook) this.second;
                final long generation = this.generation;
                final OperatorDao dao = owner.store;
                final StoredQso stored = dao.findEntityByKey(qso.recordId);
                // A missing stored QSO is skipped and gets no sync record at all.
                if (stored == null) return;
                // Sync records are keyed by QSO record id and logbook id, as prepareRecord builds them.
                final QrzSyncRecord local = dao.findOperatorEntry(qso.recordId, reference.id);
                // An existing sync record means this QSO and logbook pair has already been
                // handled.
                if (local != null) return;
                // Deleted or ineligible QSOs are passed to recordLocal instead of receiving an
                // upload record.
                if (stored.deletedFlag || !owner.shouldUpload(stored, false)) {
                    owner.recordLocal(stored, reference, generation);
                    return;
                }
                // Both callsigns are upper-normalized before comparison. On a mismatch, a mismatch
                // record is stored instead of an upload record.
                if (!BelletoUtils.normalizeUpper(qso.stationCallsign).equals(BelletoUtils.normalizeUpper(reference.ownerCallsign))) {
                    dao.insertOperatorEntry(owner.mismatchRecord(stored, reference, generation));
                    return;
                }
                dao.insertOperatorEntry(owner.prepareRecord(qso, reference, generation));
                return;
            }

            case 10: {
                final ThrottleHandler owner = (ThrottleHandler) this.owner;
                final ReferenceCache context = (ReferenceCache) this.first;
                // The long slot is the target frequency in hertz.
                final long frequencyHz = this.generation;
                final String mode = (String) this.second;
                Outcome result;
                try {
                    // A closed handler or a context that is no longer current yields outcome 3
                    // without touching the radio.
                    if (owner.closed || context.isCurrent() == false) {
                        result = new Outcome(3, "Radio connection changed.", (short) 0);
                    } else {
                        // The retune runs through the radio session and its response becomes
                        // outcome 1. Any exception instead becomes outcome 2 carrying the
                        // exception message.
                        String response = (String) ((RadioSession) context.owner).runCommand(new RetuneTask(context, frequencyHz, 4));
                        result = new Outcome(1, response, (short) 0);
                    }
                } catch (Exception | LinkageError e) {
                    result = new Outcome(2, e.getMessage(), (short) 0);
                }
                Throwable failure;
                try {
                    final TuneCompletion completion = new TuneCompletion(owner, context, frequencyHz, mode, result, 1);
                    // When the main thread accepts the completion, busy is left set here. Only the
                    // fallback paths below clear it.
                    if (new Handler(Looper.getMainLooper()).post(completion)) {
                        return;
                    }
                    // When the post is refused, busy is cleared here and the message, prefixed
                    // with the mode, is logged.
                    String message = mode.concat(": UI completion unavailable.");
                    owner.busy = false;
                    try {
                        owner.logger.emitMessage(message);
                    } catch (RuntimeException | LinkageError e) {
                        // Status delivery failures are ignored.
                    }
                    return;
                } catch (RuntimeException | LinkageError e) {
                    failure = e;
                }
                // A failure while building or posting the completion also clears busy and reports
                // the mode together with the exception text.
                String message = mode + ": " + failure;
                owner.busy = false;
                try {
                    owner.logger.emitMessage(message);
                } catch (RuntimeException | LinkageError e) {
                    // Status delivery failures are ignored.
                }
                return;
            }

            case 11: {
                final RadioInitializer owner = (RadioInitializer) this.owner;
                final RadioReadCallback callback = (RadioReadCallback) this.first;
                final long frequencyHz = this.generation;
                final LongHolder result = (LongHolder) this.second;
                // The holder is forwarded only when runtime.supports accepts the long slot.
                // Otherwise the callback receives an empty holder.
                LongHolder callbackResult = owner.runtime.supports(frequencyHz) ? result : new LongHolder(null);
                callback.accept(callbackResult);
                return;
            }

            case 12: {
                final RadioInitializer owner = (RadioInitializer) this.owner;
                final long generation = this.generation;
                final String initKey = (String)this.first;
                final RadioReadCallback callback = (RadioReadCallback)this.second;
                LongHolder countResult;
                try {
                    RadioStatus2 status = (RadioStatus2) owner.runtime.runCommand(new TransceiverStateRead(owner, generation, initKey));
                    // The reading is kept where the receive loop checks the rig's mode and direction.
                    ((RigStateSource) owner.logger.activity.radio.modeSource).update(status);
                    // A null status, a missing, zero or negative frequency, or one that
                    // Band.fromFrequency maps to no band all give an empty holder.
                    Long countValue = status == null ? null : status.frequency;
                    countResult = countValue == null || countValue <= 0L || Band.fromFrequency(countValue) == null
                            ? new LongHolder(null)
                            : new LongHolder(countValue);
                } catch (Exception | LinkageError e) {
                    // A failed read also gives an empty holder, so the callback is reached on
                    // every path.
                    countResult = new LongHolder(null);
                    e.getMessage();
                }
                // Posted back through the logger as a kind 11 task. This constructor's order puts
                // the callback in first and the holder in second, as case 11 reads them.
                owner.logger.post(new TaskRunnable6(owner, callback, generation, countResult, 11));
                return;
            }

            case 13: {
                final BatchWriter owner = (BatchWriter)this.owner;
                final long generation = this.generation;
                final String path = (String)this.first;
                final String sha256 = (String)this.second;
                final QsoLogStore dao = (QsoLogStore) owner.lock.dao;
                final long batchId = owner.transactionId;
                // The staged row count for the batch must equal the version field. On a mismatch,
                // the staging generation is logged as changed and nothing is written.
                final int expectedRows = dao.count(batchId);
                if (expectedRows == owner.version) {
                    // The long slot serves as both the verified time and the requested time in the
                    // manifest.
                    final long verifiedAt = generation;
                    final long requestedAt = generation;
                    final long startToken = owner.transactionId;
                    final int rowCount = owner.version;
                    // Path and digest both pass through the nullable-text trimming helper before
                    // they are stored.
                    final String canonicalPath = CatalogRepository.trimNullableSotaText(path);
                    final String digest = CatalogRepository.trimNullableSotaText(sha256);
                    final Generation manifest = new Generation(
                            1, startToken, rowCount, verifiedAt, requestedAt, canonicalPath, digest);
                    // The manifest is written first, then DatabaseJob 9 runs for the same batch
                    // id, each in its own runOnDatabase call.
                    AdifLotwUtils.runOnDatabase((SotaCatalogDatabase_Impl) dao.base, false, true, new DaoAction(23, dao, manifest));
                    AdifLotwUtils.runOnDatabase((SotaCatalogDatabase_Impl) dao.base, false, true, new DatabaseJob(9, batchId));
                } else {
                    Log3.log("SOTA staging generation changed");
                }
                return;
            }

            case 14: {
                final SwrSweepController owner = (SwrSweepController) this.owner;
                final SweepPlan plan = (SweepPlan) this.first;
                // The transmitter reservation the sweep dialog took for this run; every path gives it back.
                final ReleaseToken reservation = (ReleaseToken) this.second;
                final long generation = this.generation;
                // Under the lock, a pending stop request sets state 6 at once. Otherwise the state
                // is 5 with a progress message for the first of 21 points.
                synchronized (owner) {
                    if (owner.stopRequested) owner.state = 6;
                    else {
                        owner.state = 5;
                        owner.statusMessage = "Measuring 1 of 21…";
                    }
                    owner.replaceFirstResult(1, null);
                }
                // Reports a started event naming the band, the 21 points and the catalog version.
                owner.reportFailure("SWR_SWEEP|event=STARTED|band=" + plan.bandLimits.name + "|points=21"
                        + "|catalog=" + plan.settings.catalogVersion);
                owner.notifyUi();
                SweepResult completed = null;
                boolean sweepFailed = false;
                String failure = "";
                try {
                    try {
                        // For example, a start at 10000 gives a limit of 85000. A start within
                        // 75000 of Long.MAX_VALUE is capped at Long.MAX_VALUE rather than
                        // overflowing.
                        long sweepStartedAt = owner.startedAt;
                        // The sweep may run at most 75 s past its start time.
                        long maximumDuration = sweepStartedAt > Long.MAX_VALUE - 75000L
                                ? Long.MAX_VALUE
                                : sweepStartedAt + 75000L;
                        completed = owner.radioControl.runSweep(plan, maximumDuration,
                                new ActionDispatcher(26, owner), new RetuneTask(owner, generation, 5));
                    } catch (Exception | LinkageError e) {
                        sweepFailed = true;
                        failure = SwrSweepController.describeError(e);
                    }
                } catch (Throwable e) {
                    owner.transmitArbiter.cancel(reservation);
                    synchronized (owner) {
                        owner.stopRequested = false;
                        owner.pendingTask = null;
                        // finishSweep runs only when this generation is current and no restore is
                        // pending. Otherwise the controller drops to state 1 with the reconnect
                        // message.
                        if (generation == owner.generation && !owner.awaitingRestore) {
                            owner.finishSweep(null);
                        } else {
                            owner.state = 1;
                            owner.lastNotified = null;
                            owner.statusMessage = "SWR Sweep requires a connected, newly verified radio.";
                        }
                    }
                    owner.notifyUi();
                    throw e;
                }
                // The reservation is released on every path before state is published.
                owner.transmitArbiter.cancel(reservation);
                if (sweepFailed) {
                    synchronized (owner) {
                        owner.stopRequested = false;
                        owner.pendingTask = null;
                        if (generation == owner.generation && !owner.awaitingRestore) {
                            // An empty failure text goes through finishSweep with no result
                            // instead of setting state 7.
                            if (!failure.isEmpty()) {
                                owner.state = 7;
                                owner.statusMessage = failure;
                                owner.replaceFirstResult(5, null);
                            } else owner.finishSweep(null);
                        } else {
                            owner.state = 1;
                            owner.lastNotified = null;
                            owner.statusMessage = "SWR Sweep requires a connected, newly verified radio.";
                        }
                    }
                    if (!failure.isEmpty()) {
                        owner.notifyOperator("SWR Sweep failed: " + failure);
                        owner.reportFailure("SWR_SWEEP|event=FAILED|detail=" + failure);
                    }
                    owner.notifyUi();
                    return;
                }
                int resultCode;
                synchronized (owner) {
                    owner.stopRequested = false;
                    owner.pendingTask = null;
                    int state;
                    if (generation == owner.generation && !owner.awaitingRestore) {
                        owner.finishSweep(completed);
                        state = owner.state;
                        // State 7, or a result code of 4 or 5, takes the controller's status
                        // message as the failure text.
                        if (state == 7 || completed.code == 5 || completed.code == 4) {
                            failure = owner.statusMessage;
                        }
                    } else {
                        // A superseded or restoring sweep does not publish its result.
                        owner.state = 1;
                        owner.lastNotified = null;
                        owner.statusMessage = "SWR Sweep requires a connected, newly verified radio.";
                        state = 1;
                    }
                    // State 7 maps to code 5 whatever the sweep returned. For example, state 7
                    // with a completed code of 2 reports FAILED. A superseded sweep keeps the
                    // completed code.
                    resultCode = state == 7 ? 5 : completed.code;
                }
                // Code 0 publishes only the UI refresh. Codes 1 through 5 map to event names, and
                // any other code throws a NullPointerException.
                if (resultCode != 0) {
                    if (!failure.isEmpty()) owner.notifyOperator("SWR Sweep stopped: " + failure);
                    owner.reportFailure("SWR_SWEEP|event=" + switch (resultCode) {
                        case 1 -> "RUNNING";
                        case 2 -> "COMPLETE";
                        case 3 -> "CANCELLED";
                        case 4 -> "TIMED_OUT";
                        case 5 -> "FAILED";
                        default -> throw null;
                    } + "|detail=" + (failure.isEmpty() ? (String) completed.detail : failure));
                }
                owner.notifyUi();
                return;
            }

            case 15: {
                final IdleWatcher owner = (IdleWatcher) this.owner;
                final Opportunity transmission = (Opportunity) this.first;
                final long generation = this.generation;
                final AtomicBoolean activeHandle = (AtomicBoolean)this.second;
                // releaseOnce runs in finally, so the handle is released even if stopEntry throws.
                try {
                    owner.tracker.stopEntry(transmission, generation);
                } finally {
                    owner.releaseOnce(activeHandle);
                }
                return;
            }

            default: {
                final RetryScheduler owner = (RetryScheduler) this.owner;
                final ArrayList batch = (ArrayList) this.first;
                final DispatchingConsumer consumer = (DispatchingConsumer) this.second;
                // Any kind not matched above lands here, where the long slot counts events lost
                // before this batch.
                final long failed = this.generation;
                try {
                    final long currentAvailable;
                    synchronized (owner) { currentAvailable = owner.available; }
                    // Available events beyond this batch's size are reported as unconfirmed. For
                    // example, 7 available with a batch of 5 reports 2, while a batch at least as
                    // large clamps to 0 and reports nothing.
                    long unconfirmed = Math.max(0L, currentAvailable - batch.size());
                    if (unconfirmed > 0L) {
                        try {
                            consumer.accept("TX_OPPORTUNITY_COVERAGE|unconfirmedDelivery="
                                    + unconfirmed);
                        } catch (RuntimeException | LinkageError e) { /* Delivery failures do not block queue release. */ }
                    }
                    for (Object item : batch) {
                        final TxOpportunity transmission = (TxOpportunity) item;
                        // Each failed delivery adds one to droppedCount, and the loop moves on to
                        // the next event.
                        try { consumer.accept(TxFormatter.describeEvent(transmission)); }
                        catch (RuntimeException | LinkageError e) {
                            synchronized (owner) { owner.droppedCount += Math.max(0, 1);
                            }
                        }
                    }
                    // Lost evidence is reported only when the count is positive. If accept throws,
                    // updateMax is skipped.
                    if (failed > 0L) {
                        try {
                            consumer.accept("TX_OPPORTUNITY_COVERAGE|lostEvidence=" + failed);
                            owner.updateMax(failed);
                        } catch (RuntimeException | LinkageError e) { /* The batch is still released. */ }
                    }
                } finally {
                    // The batch size is released in finally, so it is freed even when an earlier
                    // step throws.
                    owner.release(batch.size());
                }
                return;
            }
        }
    }
}
