/*
 * Runs one of thirty small jobs chosen by taskId, each using the three values stored when the
 * runnable was built. Each branch casts receiver, argument and extra to the types that job
 * expects, so the id and the values have to be paired by whoever builds the runnable. The jobs
 * cover ClubLog and LoTW status and queue work, POTA spot restore, database checks, dialog and
 * view teardown, tile bitmap completion and transmit setup. Several jobs do blocking work and then
 * pass their result back through a posted task (post, runOnHost or postRadio) rather than calling
 * the callback directly. Five longer jobs sit in private methods that run calls directly.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.impl.WorkDatabase;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.OperatorDataDatabase_Impl;
import app.belleto.app.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class TaskRunnable4 implements Runnable {
    /**
     * Second value for the job. Its type depends on taskId, and run casts it to the type that job
     * expects.
     */
    public final Object argument;
    /**
     * Third value for the job, often a callback or completion target. Like the others, it is cast
     * per taskId.
     */
    public final Object extra;
    /**
     * First value for the job, usually the object whose state the job reads or changes.
     */
    public final Object receiver;
    /**
     * Selects the branch in run. Any value outside 0 to 28 takes the default branch.
     */
    public final int taskId;

    /**
     * taskId comes last here, though it is the first thing run reads.
     */
    public TaskRunnable4(Object receiver, Object argument, Object extra, int taskId) {
        this.taskId = taskId;
        this.receiver = receiver;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int i = this.taskId;
        // A value cast to the wrong type for its id fails with ClassCastException when the branch
        // starts, before any work is done.
        switch (i) {
            case 0: {
                AutoCqController2 cqController = (AutoCqController2) this.receiver;
                CqTransmitSession transmitSession = (CqTransmitSession) this.argument;
                // extra is cast to Exception, so any other Throwable passed for this id fails the
                // cast.
                Throwable failure = (Exception) this.extra;
                // The controller's status message becomes the reason part of the log line. A null
                // failure message is appended as the text "null" by StringBuilder.
                String controllerStatusMessage = cqController.statusMessage;
                ((AutoCqController) transmitSession.owner).controller.logMessage(CodeUtils.buildThree("CQ worker canceled before PTT: reason='",
                        controllerStatusMessage, "' detail='").append(failure.getMessage())
                        .append("'").toString());
                return;
            }
            case 1: {
                CallsignCache callsignCache = (CallsignCache) this.receiver;
                // The list and the string go straight to writeCallsignsAsync. The job adds no
                // checks of its own.
                callsignCache.writeCallsignsAsync((ArrayList) this.argument, (String) this.extra);
                return;
            }
            case 2: {
                WorkDatabase workDatabase = (WorkDatabase) this.receiver;
                String workId = (String) this.argument;
                WorkManagerImpl cancelTarget = (WorkManagerImpl) this.extra;
                CallsignRecordStore callsignRecordStore = workDatabase.B();
                // The query with code 3 and workId gives the work spec ids to cancel. It is run
                // with the (true, false) flags, which the read branches in this class also use.
                List workSpecIds = (List) AdifLotwUtils.runQuery(callsignRecordStore.database, true, false, new WorkSpecQuery(3, workId));
                Iterator iterator = workSpecIds.iterator();
                // Each id is cancelled with its dependents, one at a time. An empty list cancels
                // nothing.
                while (iterator.hasNext()) {
                    String workSpecId = (String) iterator.next();
                    Clock.cancelWorkAndDependents(cancelTarget, workSpecId);
                }
                return;
            }
            case 3: {
                RadioOperatingController radioOperatingController = (RadioOperatingController) this.receiver;
                String recordId = (String) this.argument;
                GuardedConsumer doneCallback = (GuardedConsumer) this.extra;
                ClockHost clockHost = (ClockHost) radioOperatingController.fourth;
                ClubLogUploader uploader = (ClubLogUploader) radioOperatingController.first;
                // A failed refresh is logged with only the exception class name, and the job goes
                // on. statusFor then reports whatever status the uploader already holds.
                try {
                    uploader.refreshStatus();
                } catch (GeneralSecurityException | RuntimeException | LinkageError failure) {
                    clockHost.logMessage("CLUBLOG|event=STATUS_REFRESH_FAILED|error=" + failure.getClass().getSimpleName());
                }
                String candidateStatus = uploader.statusFor(recordId);
                // The status, which may be stale after a failed refresh, always reaches
                // doneCallback through a task posted on the host.
                clockHost.post(new DispatchTask(15, doneCallback, candidateStatus));
                return;
            }
            case 4: {
                RadioOperatingController radioOperatingController = (RadioOperatingController) this.receiver;
                QsoRecord2 qso = (QsoRecord2) this.argument;
                String recordId = qso.recordId;
                Consumer callback = (Consumer) this.extra;
                ClockHost clockHost = (ClockHost) radioOperatingController.fourth;
                String message;
                try {
                    ClubLogUploader uploader = (ClubLogUploader) radioOperatingController.first;
                    // The host clock's time is passed as the queue time, so the queued entry is
                    // stamped with the app's clock rather than the system clock.
                    long now = clockHost.bridge.getClockMillis();
                    message = uploader.queueManualQso(now, recordId);
                } catch (RuntimeException | LinkageError runtimeException) {
                    clockHost.logMessage("CLUBLOG|event=MANUAL_QUEUE_FAILED|record=" + recordId + "|error=" + runtimeException.getClass().getSimpleName());
                    message = "ClubLog could not schedule this QSO; review its queue status.";
                }
                // Exactly one message is posted on every path: the uploader's result or the
                // fallback text.
                clockHost.post(new ConsumerTask(callback, message, 0));
                return;
            }
            case 5: {
                PotaSpotStateStore clockHost = (PotaSpotStateStore) this.receiver;
                PotaAutoSpotter autoSpotter = (PotaAutoSpotter) this.argument;
                Activation activationState = (Activation) this.extra;
                // The store's lock is held for the whole restore, including the database search
                // and startSession, so other code that locks the store waits until the restore
                // ends.
                synchronized (clockHost) {
                    // A null activation, an invalid one or one for another program leaves both the
                    // store and the spotter unchanged.
                    if (activationState == null || !activationState.isValid() || !ProgramId.POTA.equals(activationState.program)) {
                        return;
                    }
                    try {
                        LogbookManager logbookManager = clockHost.database;
                        List spots = logbookManager.searchQsos(activationState.activationId);
                        Iterator iterator = spots.iterator();
                        while (iterator.hasNext()) {
                            SpotState spot = (SpotState) iterator.next();
                            // The rows are those of this activation's session, so the first POTA
                            // row is restored, and the break stops there.
                            if (ProgramId.POTA.id.equals(spot.programId)) {
                                // The store's callsign field is set to the activation id, not to
                                // an operator callsign, together with the reference of the row.
                                clockHost.callsign = activationState.activationId;
                                clockHost.reference = spot.reference;
                                // A QRT spot is only restored when its activator, frequency and mode are all present
                                String qrtLogin = spot.pendingQrtCallsign == null ? "" : spot.pendingQrtCallsign;
                                String qrtMode = spot.pendingQrtMode == null ? "" : spot.pendingQrtMode;
                                PotaSpot pendingQrt = !qrtLogin.isEmpty() && spot.pendingQrtFrequencyHz > 0L
                                        && !qrtMode.isEmpty()
                                        ? new PotaSpot(spot.reference, qrtLogin, spot.pendingQrtFrequencyHz, qrtMode, "QRT")
                                        : null;
                                autoSpotter.startSession(activationState.activationId, spot.enabled, spot.onAir,
                                        spot.lastSuccessMillis, spot.lastSignature, pendingQrt);
                                break;
                            }
                        }
                    } catch (RuntimeException | LinkageError runtimeException) {
                        // A failed search or restore is reported to errorSink and not rethrown.
                        // The store may then keep values set before the failure.
                        Consumer target = clockHost.errorSink;
                        target.accept("POTA generic spot state restore unavailable: " + SpotPoller.describeError(runtimeException));
                    }
                }
                return;
            }
            case 6: {
                ClockHost clockHost = (ClockHost) this.receiver;
                ArrayList exposure = (ArrayList) this.argument;
                String key = (String) this.extra;
                // Both database references come from the same dao, so the reads and writes below
                // all go to one database.
                OperatorDao operatorDao = OperatorDataDatabase.getInstance(clockHost.activity).operatorDao();
                OperatorDataDatabase_Impl operatorDataDatabase = operatorDao.database;
                OperatorDataDatabase_Impl writeDatabase = operatorDao.database;
                // The code 6 query always runs first, even when exposure is empty.
                AdifLotwUtils.runQuery(operatorDataDatabase, false, true, new DatabaseQuery3(6));
                if (!exposure.isEmpty()) {
                    // Rows are only written when there is something to write. With an empty list,
                    // the check below compares two empty lists.
                    AdifLotwUtils.runQuery(writeDatabase, false, true, new ListDispatcher(operatorDao, exposure, 3));
                }
                List candidateOverrides = (List) AdifLotwUtils.runQuery(writeDatabase, true, false, new DatabaseQuery3(4));
                // Verification needs a non-null read, an equal count and equal normalized lists.
                // For example, three written overrides read back as two fail on the count alone.
                boolean verified = candidateOverrides != null && exposure.size() == candidateOverrides.size() && CqOverrides.normalizeList(exposure).equals(CqOverrides.normalizeList(candidateOverrides));
                if (verified) {
                    // The migration marker, built with the given key, is only written after a
                    // successful verification, so a failed check leaves it unset.
                    OperatorMigrationState migration = new OperatorMigrationState("cq-candidate-overrides-v1", key);
                    AdifLotwUtils.runQuery(writeDatabase, false, true, new SwitchDispatcher(17, operatorDao, migration));
                } else {
                    // On a failed verification, only a state message is raised. The rows written
                    // above are not removed here.
                    SpotClient.raiseStateMessage("CQ override verification failed.");
                }
                return;
            }
            case 7: {
                DecodeSession decodeSession = (DecodeSession) this.receiver;
                DecodeResult replySnapshot = (DecodeResult) this.argument;
                SlotKind slotKind = (SlotKind) this.extra;
                ReceiveHostAdapter adapter = decodeSession.diagnostics;
                SpotMetadata metadata = replySnapshot.metadata;
                Map directedCallers = replySnapshot.details;
                int members = metadata.count;
                List candidates = metadata.tags;
                boolean bounded = metadata.valid;
                // Every field that is missing, negative or rejected is written as this same
                // placeholder, so the log line keeps a fixed set of keys.
                String stationUnobserved = "unknown";
                // The starting capacity only presizes the buffer. Longer lines still grow
                // normally.
                StringBuilder builder = new StringBuilder(768);
                builder.append("CALLER_QUEUE|mode=");
                FtMode mode = metadata.station;
                builder.append(mode == null ? stationUnobserved : mode.name());
                builder.append("|band=");
                Band band = metadata.location;
                builder.append(band == null ? stationUnobserved : band.name());
                builder.append("|window=");
                long startTime = metadata.startTime;
                // A negative start time stands for an unobserved window and is written as the
                // placeholder, not as a number.
                builder.append(startTime < 0L ? stationUnobserved : Long.toString(startTime));
                builder.append("|stage=");
                builder.append(slotKind == null ? stationUnobserved : slotKind.name());
                builder.append("|context=");
                builder.append(metadata.endTime);
                builder.append("|applied=");
                builder.append(bounded);
                builder.append("|retained=");
                // A negative count is written as the placeholder. A count of zero or more is
                // written as is.
                builder.append(members < 0 ? stationUnobserved : members);
                builder.append("|members=");
                // When metadata.valid is false, the member list is not read at all and only the
                // placeholder is written.
                if (!bounded) {
                    builder.append(stationUnobserved);
                } else {
                    builder.append('[');
                    for (int memberIndex = 0; memberIndex < candidates.size(); memberIndex++) {
                        if (memberIndex > 0) {
                            builder.append(',');
                        }
                        String candidate = (String) candidates.get(memberIndex);
                        // A candidate longer than 16 characters, or one failing the callsign
                        // check, is written as the placeholder. This keeps its position in the
                        // list without logging the raw text.
                        boolean plausible = candidate != null && candidate.length() <= 16
                                && BelletoUtils.isPlausibleCallsign(candidate);
                        String member = plausible ? BelletoUtils.normalizeUpper(candidate) : stationUnobserved;
                        builder.append(member);
                    }
                    builder.append(']');
                }
                builder.append("|membersOmitted=");
                if (bounded) {
                    // The omitted count is the reported count minus the listed entries. For
                    // example, count 12 with 10 tags logs membersOmitted=2.
                    builder.append(Integer.toString(members - candidates.size()));
                } else {
                    builder.append(stationUnobserved);
                }
                builder.append("|directed=[");
                int retainedDirected = 0;
                // Directed callers are only listed for a valid window with a non-null map.
                // Otherwise the brackets stay empty.
                if (bounded && directedCallers != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) directedCallers.entrySet()) {
                        // At most eight directed entries are written, in the map's iteration
                        // order.
                        if (retainedDirected == 8) {
                            break;
                        }
                        if (retainedDirected > 0) {
                            builder.append(',');
                        }
                        String directed = (String) entry.getKey();
                        boolean plausible = directed != null && directed.length() <= 16
                                && BelletoUtils.isPlausibleCallsign(directed);
                        String text = plausible ? BelletoUtils.normalizeUpper(directed) : stationUnobserved;
                        builder.append(text);
                        builder.append(':');
                        String state = (String) entry.getValue();
                        // Only states of 32 characters or fewer that are in this fixed set are
                        // logged as is. Any other text, or null, is logged as the placeholder.
                        String directedState = state != null && state.length() <= 32 ? switch (state) {
                            case "standby", "closeout-only", "queued", "excluded:already-worked",
                                 "excluded:pending-completion", "excluded:ignored",
                                 "excluded:no-reply-eligibility", "excluded:stale",
                                 "excluded:terminal-only" -> state;
                            default -> stationUnobserved;
                        } : stationUnobserved;
                        builder.append(directedState);
                        retainedDirected++;
                    }
                }
                builder.append("]|directedOmitted=");
                if (bounded && directedCallers != null) {
                    // Omitted is the map size minus the entries written. For example, 11 directed
                    // callers with 8 written logs directedOmitted=3.
                    builder.append(Integer.toString(directedCallers.size() - retainedDirected));
                } else {
                    builder.append(stationUnobserved);
                }
                // The closing fields are constant text, added the same way to every log line.
                builder.append("|point=station-update|membershipScope=retained-reply-set|directedScope=applied-window|membershipOnly=true|ranking=unobserved");
                adapter.logMessage(builder.toString());
                return;
            }
            case 8: {
                QsoLogStore store = (QsoLogStore) this.receiver;
                String label = (String) this.argument;
                Throwable failure = (Throwable) this.extra;
                // The dialog is built in the host's context, so store.host has to be an Activity
                // here, and a MainActivity below.
                AlertDialog dlg = new AlertDialog.Builder((Activity) store.host)
                        .setTitle(R.string.export_failed_title)
                        .setMessage(CodeUtils.buildTwo(label, " could not be opened.\n\n")
                                .append(failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage())
                                .toString())
                        .setPositiveButton(R.string.action_ok, null)
                        .create();
                // The export stores are built on the activity (host), whose dialogs show it.
                DispatchTask dispatchTask = new DispatchTask(27, store, dlg);
                ((MainActivity) store.host).views.dialogs.showDialog(dlg, dispatchTask, null);
                return;
            }
            case 9: {
                SlotKey2 blocker = (SlotKey2) this.receiver;
                TxCoordinator txCoordinator = (TxCoordinator) this.argument;
                TaskSupplier taskSupplier = (TaskSupplier) this.extra;
                // Hunting stops only if the blocker is flagged and its second value still equals
                // the current status. A stale request does nothing.
                if (blocker.flag) {
                    SlotKey2 currentStatus = txCoordinator.currentStatus();
                    if (blocker.second == currentStatus.second) {
                        MainActivityBridge bridge = (MainActivityBridge) taskSupplier.payload;
                        Hunter hunter = bridge.hunterSession();
                        // No hunter session means nothing to stop, and the job ends quietly.
                        if (hunter != null) {
                            hunter.stopHunting();
                        }
                    }
                }
                return;
            }
            case 10: {
                ScopedTasks tasks = (ScopedTasks) this.receiver;
                Runnable callback = (Runnable) this.argument;
                RadioSessionHolder holder = (RadioSessionHolder) this.extra;
                try {
                    boolean closed;
                    // The closed flag is read under the tasks lock, but the callback runs outside
                    // it, so a long callback does not block other users of the lock.
                    synchronized (tasks) {
                        closed = tasks.closed;
                    }
                    if (!closed) {
                        callback.run();
                    }
                } finally {
                    // The finally removes the holder from the tracked set on every path: callback
                    // run, callback skipped, or callback threw.
                    synchronized (tasks) {
                        ((LinkedHashSet) tasks.target).remove(holder);
                    }
                }
                return;
            }
            case 11: {
                AtomicBoolean cancelled = (AtomicBoolean) this.receiver;
                ResultSetter resultSetter = (ResultSetter) this.argument;
                Operation operation = (Operation) this.extra;
                // A job cancelled before it starts never completes resultSetter here. Any waiter
                // relies on the cancelling side to finish it.
                if (!cancelled.get()) {
                    try {
                        operation.execute();
                        resultSetter.complete(null);
                    } catch (Throwable failure) {
                        resultSetter.completeExceptionally(failure);
                    }
                }
                return;
            }
            case 12: {
                InputLocker locker = (InputLocker) this.receiver;
                Object expected = this.argument;
                EditAck ack = (EditAck) this.extra;
                IdentityHashMap savedEnabled = locker.savedEnabled;
                AlertDialog dialog = locker.dialog;
                Activity activity = locker.activity;
                // If the activity or dialog has gone away, the locker is closed and no
                // acknowledgement is applied.
                if (activity.isDestroyed() || activity.isFinishing() || !dialog.isShowing()) {
                    locker.close();
                    return;
                }
                if (!locker.closed.get()) {
                    AtomicReference pending = locker.pending;
                    // compareAndSet only clears pending while it still holds this request. The
                    // loop retries only while pending still equals expected, so a newer request
                    // stops this old one.
                    do {
                        if (pending.compareAndSet(expected, null)) {
                            if (ack != null) {
                                String message = ack.message;
                                EditAck savedAck = ack;
                                // A saved result delivers the contact, shows any non-empty message
                                // as a long toast and dismisses the dialog. The finally makes sure
                                // dismiss runs even if onResult throws.
                                if (savedAck.status == SaveResult.SAVED) {
                                    try {
                                        Consumer onResult = locker.onResult;
                                        if (onResult != null) {
                                            onResult.accept(savedAck.contact);
                                        }
                                        if (!message.isEmpty()) {
                                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    } finally {
                                        dialog.dismiss();
                                    }
                                }
                            }
                            // Any other result puts back each view's saved enabled state, then
                            // clears the map so a later lock starts fresh.
                            for (Map.Entry entry : (Set<Map.Entry>) savedEnabled.entrySet()) {
                                View view = (View) entry.getKey();
                                Boolean enabled = (Boolean) entry.getValue();
                                view.setEnabled(enabled);
                            }
                            savedEnabled.clear();
                            Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            save.setEnabled(true);
                            save.setText(R.string.save);
                            // With no acknowledgement, the fixed no-ack text goes into the
                            // message. Otherwise the ack's own message is used.
                            String notConfirmed = activity.getString(R.string.logbook_edit_not_confirmed,
                                    ack == null ? activity.getString(R.string.logbook_edit_no_ack) : ack.message);
                            // The same text is shown as the Save button's error and as the dialog
                            // message, and Cancel is relabelled to let the user back out.
                            save.setError(notConfirmed);
                            dialog.setMessage(notConfirmed);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.action_cancel);
                            return;
                        }
                    } while (pending.get() == expected);
                }
                return;
            }
            case 13: {
                TextView textView = (TextView) this.receiver;
                TextWatcherAdapter adapter = (TextWatcherAdapter) this.argument;
                DeferredTask2 task = (DeferredTask2) this.extra;
                // This removes the text watcher first, so no further edits start scroll work
                // during the teardown.
                textView.removeTextChangedListener(adapter);
                ScrollPreDrawListener listener = (ScrollPreDrawListener) task.owner;
                if (listener != null) {
                    listener.detachListeners();
                }
                // Clearing owner and done, and removing the task's pending callbacks from the
                // scroll view, lets the same task be scheduled again from a clean state.
                task.owner = null;
                ScrollView scrollView = (ScrollView) task.target;
                scrollView.removeCallbacks(task);
                task.done = false;
                return;
            }
            case 14: {
                ActivityBinding binding = (ActivityBinding) this.receiver;
                QsoRecord2 qso = (QsoRecord2) this.argument;
                ResultHandler callback = (ResultHandler) this.extra;
                MainActivityBridge bridge = binding.bridge;
                MainActivity activity = bridge.activity;
                // enriched stays null only if the lookup throws. Any non-throwing path ends with
                // at least the snapshot built from qso.
                QsoDiagnostics enriched = null;
                try {
                    LogbookManager logbookManager = activity.logbookManager;
                    // Lookup order is the stored logbook record, then the timeline the QSO queue
                    // kept for its session, then a timeline built from qso alone.
                    QsoDiagnostics stored = logbookManager == null ? null : logbookManager.readQso(qso);
                    QsoDiagnostics result = stored == null
                            ? (activity.qsoQueue == null ? null : activity.qsoQueue.confirmWorked(qso)) : stored;
                    enriched = result == null ? QsoDiagnostics.snapshot(qso) : result;
                } catch (RuntimeException | LinkageError qsoDiagnosticsError) {
                    String timelineMessage = CodeUtils.appendExceptionName("QSO timeline unavailable: ", qsoDiagnosticsError);
                    // Writing the failure to the log file can fail as well. That second failure is
                    // dropped, so the callback below still gets posted.
                    try {
                        bridge.logInfoToFile(timelineMessage);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                // The callback is always posted, with the diagnostics or with null after a
                // failure.
                bridge.postRadio(new SwitchTask(2, callback, enriched));
                return;
            }
            case 15: {
                LogbookView view = (LogbookView) this.receiver;
                EditText callsignInput = (EditText) this.argument;
                TextView badge = (TextView) this.extra;
                List workedCandidates = ((ActivityBinding) view.presenter).snapshotQsos();
                QsoRecord2 latest = null;
                String enteredCallsign = callsignInput.getText().toString();
                // Only text shaped like a callsign is matched. Otherwise latest stays null and the
                // badge is hidden.
                if (BelletoUtils.hasCallsignShape(enteredCallsign)) {
                    for (QsoRecord2 candidate : (List<QsoRecord2>) workedCandidates) {
                        boolean matches = BelletoUtils.callsignsMatch(enteredCallsign, candidate.callsign);
                        if (matches) {
                            boolean isNewer = latest == null;
                            if (!isNewer) {
                                long candidateStart = candidate.startMillis;
                                long latestStart = latest.startMillis;
                                boolean sameStart = candidateStart == latestStart;
                                // A match replaces latest if it started later. On equal start
                                // times, the smaller recordId wins. For example, two matches at
                                // the same start with ids "q7" and "q3" keep "q3".
                                isNewer = !sameStart ? candidateStart > latestStart : candidate.recordId.compareTo(latest.recordId) < 0;
                            }
                            if (isNewer) {
                                latest = candidate;
                            }
                        }
                    }
                }
                // The badge is hidden when nothing matched and shown with band, mode, date and
                // time of the newest match.
                int badgeVisible = latest == null ? View.GONE : View.VISIBLE;
                badge.setVisibility(badgeVisible);
                if (latest != null) {
                    long startMillis = latest.startMillis;
                    Context appContext = (Activity) view.activity;
                    Object[] formatArgs = new Object[4];
                    formatArgs[0] = latest.resolvedBandName();
                    formatArgs[1] = latest.adifModeName();
                    formatArgs[2] = DateUtils.format(DateUtils.dateFormatter, startMillis);
                    formatArgs[3] = DateUtils.format(DateUtils.colonTimeFormatter, startMillis);
                    String text = appContext.getString(R.string.manual_qso_worked, formatArgs);
                    badge.setText(text);
                }
                return;
            }
            case 16: {
                LogbookView view = (LogbookView) this.receiver;
                String[] submodeInput = (String[]) this.argument;
                Dialog dialog = (AlertDialog) this.extra;
                AppSupport click = (AppSupport) view.helper;
                String entered = submodeInput[0];
                AdifMode modeHolder = (AdifMode) click.secondary;
                boolean sameMode = false;
                // The submode is read under the holder's lock, so a concurrent update cannot
                // change it in the middle of the comparison.
                synchronized (modeHolder) {
                    boolean modeMissing = modeHolder.submode.isEmpty();
                    if (!modeMissing) {
                        String expectedMode = modeHolder.submode;
                        // Entered text is trimmed and lower-cased with Locale.US before comparing,
                        // and null counts as empty. An empty stored submode never counts as a
                        // match.
                        String enteredMode = entered == null ? "" : entered.trim().toLowerCase(Locale.US);
                        sameMode = expectedMode.equals(enteredMode);
                    }
                }
                // A matching submode leaves the dialog as it is.
                if (sameMode) {
                    return;
                }
                FormDataSupplier supplier = (FormDataSupplier) view.buttonPool;
                LogbookSnapshot draft = null;
                if (supplier != null) {
                    draft = (LogbookSnapshot) supplier.get();
                }
                boolean keptDraft = false;
                if (draft != null) {
                    LogbookSnapshot snapshot = draft;
                    // Any non-blank name or grid, any non-empty zone or dxcc, or any set flag
                    // counts as user input worth keeping.
                    if (!snapshot.name.trim().isEmpty() || !snapshot.gridSquare.trim().isEmpty()
                            || !snapshot.cqZone.isEmpty() || !snapshot.dxcc.isEmpty()
                            || snapshot.archived || snapshot.confirmed || snapshot.active
                            || snapshot.visible || snapshot.verified) {
                        keptDraft = true;
                    }
                    // A single non-blank extra value is enough to keep the draft. The loop stops
                    // at the first one found.
                    Iterator extras = snapshot.extras.values().iterator();
                    while (extras.hasNext()) {
                        String extra = (String) extras.next();
                        if (!extra.trim().isEmpty()) {
                            keptDraft = true;
                            break;
                        }
                    }
                }
                // Without a supplier, without a draft or with an empty draft, the dialog is
                // dismissed without asking.
                if (!keptDraft) {
                    dialog.dismiss();
                    return;
                }
                Activity activity = (Activity) view.activity;
                AlertDialog discardPrompt = new AlertDialog.Builder(activity)
                        .setTitle(R.string.manual_qso_discard_title)
                        .setMessage(R.string.manual_qso_discard_message)
                        .setNegativeButton(R.string.manual_qso_keep_editing, new ClearDimClickListener())
                        .setPositiveButton(R.string.manual_qso_discard, new DialogClickListener(7, dialog))
                        .create();
                ScopedTasks tasks = (ScopedTasks) view.summary;
                boolean shown = tasks.showDialog(discardPrompt);
                // The prompt is registered with the presenter only when showDialog reports it was
                // shown.
                if (shown) {
                    ((ActivityBinding) view.presenter).registerDialog(discardPrompt);
                }
                return;
            }
            case 17: {
                ArrayList pending = (ArrayList) this.receiver;
                QsoRecord2 recordToRemove = (QsoRecord2) this.argument;
                Runnable[] tasks = (Runnable[]) this.extra;
                // Each pending entry the filter built from this record accepts is removed before
                // the first task runs.
                QsoFilter identity = new QsoFilter(1, recordToRemove);
                pending.removeIf(identity);
                // Only the first task in the array is run, after the removal, so it sees the
                // updated list.
                tasks[0].run();
                return;
            }
            case 18: {
                RadioOperatingController controller = (RadioOperatingController) this.receiver;
                byte[] payloadBytes = (byte[]) this.argument;
                BackupPayload backup = (BackupPayload) this.extra;
                LotwBackupDialogController backupDialog = (LotwBackupDialogController) controller.fourth;
                Activity activity = backupDialog.activity;
                // If the dialog has no token or the activity is going away, the payload bytes are
                // overwritten with zeros before returning, so the raw backup is not kept in
                // memory.
                if (backupDialog.token == null || activity.isFinishing() || activity.isDestroyed()) {
                    Arrays.fill(payloadBytes, (byte) 0);
                    return;
                }
                StringBuilder buffer = new StringBuilder(backupDialog.formatBackupSummary(backup));
                // The preview is the backup summary, a blank line, then the fixed preview note.
                buffer.append('\n').append('\n').append(activity.getString(R.string.lotw_backup_preview_note));
                String summary = buffer.toString();
                TextView summaryView = backupDialog.createTextView(summary);
                // setPadding takes pixels, so the padding is the same pixel count on every screen
                // density.
                summaryView.setPadding(20, 12, 20, 12);
                AlertDialog confirmationDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.lotw_backup_preview)
                        .setView(summaryView)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.lotw_backup_import, new DialogAction(backupDialog, payloadBytes, backup, 3))
                        .create();
                // The same payload array is handed to the task passed to showDialog along with the
                // dialog.
                TaskRunnable5 clearTask = new TaskRunnable5(4, payloadBytes);
                backupDialog.showDialog(confirmationDialog, clearTask);
                return;
            }
            case 19: {
                OperatorPanel panel = (OperatorPanel) this.receiver;
                String callsign = (String) this.argument;
                GuardedConsumer done = (GuardedConsumer) this.extra;
                LogbookRepository repository = (LogbookRepository) panel.session;
                LotwUploadManager upload = (LotwUploadManager) panel.controller;
                try {
                    // As in the ClubLog status job, a failed refresh is only logged with its class
                    // name, and the last known status is still reported.
                    upload.refreshStatusMap();
                } catch (RuntimeException | LinkageError runtimeException) {
                    repository.publish("LOTW|event=STATUS_REFRESH_FAILED|error=" + runtimeException.getClass().getSimpleName());
                }
                String status = upload.statusFor(callsign);
                // The status always reaches done through the repository's host, even after a
                // failed refresh.
                repository.runOnHost(new SwitchTask(9, done, status));
                return;
            }
            case 20: {
                checkLotwStatus();
                return;
            }
            case 21: {
                queueLotwUpload();
                return;
            }
            case 22: {
                MaxHeightScrollView scrollView = (MaxHeightScrollView) this.receiver;
                LinearLayout colorLabels = (LinearLayout) this.argument;
                LinearLayout modeList = (LinearLayout) this.extra;
                // All three containers are emptied together, so none of them keeps views while the
                // others are cleared.
                scrollView.removeAllViews();
                colorLabels.removeAllViews();
                modeList.removeAllViews();
                return;
            }
            case 23: {
                completeBitmapLoad();
                return;
            }
            case 24: {
                ClockHost clockHost = (ClockHost) this.receiver;
                TransmitState transmitState = (TransmitState) this.argument;
                PreparedQso frame = (PreparedQso) this.extra;
                AtomicReference lastRequest = transmitState.lastRequest;
                // A null frame is rejected with an illegal-state message before any shared state
                // is touched.
                if (frame != null) {
                    // The frame is stored only if no request is held yet. If the same frame is
                    // already held, the loop breaks and setup goes on. If a different frame is
                    // held, a state message is raised and the slot is left unchanged.
                    while (!lastRequest.compareAndSet(null, frame)) {
                        Object current = lastRequest.get();
                        if (current == null) {
                            // A null read means the held request was cleared between the two
                            // calls, so the swap is tried again.
                            continue;
                        }
                        if (lastRequest.get() == frame) {
                            break;
                        }
                        SpotClient.raiseStateMessage("A transmit frame cannot change within its session");
                        return;
                    }
                    MainActivityBridge bridge = clockHost.bridge;
                    ReferenceSlot slot = bridge.activity.txCoordinator.slot;
                    // Cleanup runs before the slot is marked active, so leftovers from an earlier
                    // frame are cleared before the new values are written.
                    slot.runCleanup();
                    slot.lock.markActive();
                    try {
                        slot.value = frame;
                        slot.result.set(transmitState);
                    } finally {
                        slot.lock.markIdle();
                    }
                } else {
                    RemoteDataLoader.throwIllegalMessage("Transmit frame is required");
                    return;
                }
                return;
            }
            case 25: {
                ClockHost clockHost = (ClockHost) this.receiver;
                PreparedQso frame = (PreparedQso) this.argument;
                OperatingSnapshot timing = (OperatingSnapshot) this.extra;
                MainActivityBridge bridge = clockHost.bridge;
                String armedMessage = frame.message;
                long startTime2 = frame.startTime;
                MainActivity mainActivity = bridge.activity;
                bridge.logMessage("Armed supervised TX: " + armedMessage + " at "
                        + ((ActivityBinding) mainActivity.controllers.ui).formatTime(startTime2) + " using "
                        + ((ActivityBinding) mainActivity.controllers.ui).describeRadio() + ". Wait "
                        + Math.max(0L, startTime2 - timing.nowMillis) / 1000.0 + "s.");
                return;
            }
            case 26: {
                writeActivityMetadata();
                return;
            }
            case 27: {
                commitManualQso();
                return;
            }
            case 28: {
                runAndReportResult();
                return;
            }
            default: {
                RadioOperatingController radioOperatingController = (RadioOperatingController) this.receiver;
                TxWindow txWindow = (TxWindow) this.argument;
                WindowCallback windowCallback = (WindowCallback) this.extra;
                MainActivityBridge bridgeMessage = ((SessionHost) radioOperatingController.third).binding.bridge;
                MainActivity activityMessage = bridgeMessage.activity;
                // Only a window with a positive start slot refreshes the selection, backs up the
                // session labelled post-adif-import and starts background uploads.
                if (txWindow.startSlot > 0) {
                    String currentName = ((ActivityBinding) activityMessage.controllers.ui).currentSelection();
                    ((ActivityBinding) activityMessage.controllers.ui).applySelection(currentName);
                    ((ActivityBinding) activityMessage.controllers.ui).refresh();
                    radioOperatingController.backupSession("post-adif-import", false);
                    bridgeMessage.startBackgroundUploads();
                }
                // The callback gets the window on both paths, whether or not the refresh ran.
                windowCallback.accept(txWindow);
                return;
            }
        }
    }

    /**
     * Checks one saved QSO against the signed LoTW report and updates its stored status. It tries
     * the shared upload lock without waiting and posts exactly one message to the callback through
     * the host. The message stays null only while every check passes. Each later check tests for
     * null first, so contact is only used once it has been loaded.
     */
    private final void checkLotwStatus() {
        OperatorPanel panel = (OperatorPanel) this.receiver;
        QsoRecord2 qso = (QsoRecord2) this.argument;
        ActionConsumer callback = (ActionConsumer) this.extra;
        LotwUploadManager manager = (LotwUploadManager) panel.controller;
        String recordId = qso.recordId;
        LogbookRepository repository = (LogbookRepository) panel.session;
        // The host time is taken before the lock and is used as the attempt time for any status
        // write below.
        long startedMillis = repository.hostTime();
        OperatorDao dao = manager.qsoDao;
        MessageChannel channel = manager.logger;
        String message;
        // tryLock does not wait. When the lock is busy, the user gets a retry message, and the
        // finally with unlock is never entered, so a lock that was not taken is not released.
        if (!LotwUploadManager.LOCK.tryLock()) {
            message = "LoTW is busy; check this QSO again shortly.";
        } else {
            try {
                SessionEntry credentials = manager.credentialStore.getCredentials();
                String takeMessage = channel.takeMessage();
                // The credentials have to match the channel's current message before any lookup
                // runs.
                if (!credentials.matches(takeMessage)) {
                    message = "Check LoTW web report access in Integrations first.";
                } else {
                    message = null;
                    // The stored receipt is looked up by record id and the credential key. When
                    // none exists, the saved QSO row is loaded instead.
                    SweepStatus activity = dao.findActivityRecord(recordId, (String) credentials.key);
                    QsoRecord2 contact = null;
                    if (activity == null) {
                        StoredQso stored = dao.findEntityByKey(recordId);
                        if (stored == null) {
                            message = "This saved QSO is unavailable.";
                        } else {
                            contact = stored.toQso();
                        }
                    } else {
                        contact = LotwUploadManager.loadContactIdentity(activity);
                    }
                    if (message == null && !credentials.matches(contact.stationCallsign)) {
                        message = "This QSO's station callsign differs from LoTW setup.";
                    }
                    if (message == null && !channel.isReady()) {
                        message = "Internet is unavailable; LoTW status was kept.";
                    }
                    long signedMillis = 0L;
                    if (message == null) {
                        if (activity == null) {
                            // Without a receipt, the QSO start time is the signed time. With one,
                            // the time comes from signingTime using the receipt's label.
                            signedMillis = contact.startMillis;
                        } else {
                            signedMillis = LotwUploadManager.signingTime(contact, activity.label);
                        }
                        ConfigMap report = AdifLotwUtils.matchReport(
                                manager.lotwService.fetchSignedReport((String) credentials.client, (String) credentials.name, contact, signedMillis),
                                contact,
                                signedMillis);
                        if (report != null) {
                            // A match with no receipt records a history entry using the matched
                            // report and its ADIF form, then refreshes the status map.
                            if (activity == null) {
                                manager.recordHistoryQso(
                                        credentials,
                                        contact,
                                        report,
                                        AdifLotwUtils.toAdifRecord(report.values),
                                        startedMillis);
                                manager.refreshStatusMap();
                            } else {
                                String current = activity.status;
                                String updated;
                                // A received QSL sets CONFIRMED. A receipt already CONFIRMED stays
                                // so. Anything else becomes ACCEPTED_BY_LOTW. For example,
                                // ACCEPTED_BY_LOTW with QSL_RCVD "N" stays unchanged, and nothing
                                // is written.
                                if ("Y".equalsIgnoreCase(report.get("QSL_RCVD"))) {
                                    updated = "CONFIRMED";
                                } else if ("CONFIRMED".equals(current)) {
                                    updated = current;
                                } else {
                                    updated = "ACCEPTED_BY_LOTW";
                                }
                                if (!updated.equals(current)) {
                                    // Only a real change is written, keeping the attempt count and
                                    // stamping the attempt time from before the lock.
                                    dao.insertActivity(activity.copyWith(activity.attempts, startedMillis, updated, ""));
                                    manager.refreshStatusMap();
                                }
                            }
                        }
                        // The status is read after any refresh above, so the message shows the
                        // state after this check.
                        String state = manager.statusFor(recordId);
                        message = report == null
                                ? "LoTW has no matching report QSO for this saved contact. The local log was not changed; current status: " + state + "."
                                : "LoTW status: " + state + ".";
                    }
                }
            } catch (Exception | LinkageError failure) {
                // The credential store raises GeneralSecurityException undeclared, so it is caught as
                // Exception with the IOException of the report match.
                // Any failure replaces the message set earlier.
                channel.publish("LOTW|event=REPORT_UNAVAILABLE|error=" + failure.getClass().getSimpleName());
                // A failure at any step replaces the message and logs only the exception class
                // name.
                message = "LoTW status could not be checked; the saved receipt was kept.";
            } finally {
                LotwUploadManager.LOCK.unlock();
            }
        }
        // The message is posted on every path: busy, a failed check, success or failure.
        repository.runOnHost(new SwitchTask(10, callback, message));
    }

    /**
     * Queues one saved QSO for LoTW upload, holding the upload lock while it validates and inserts
     * the queued receipt. The labelled block lets each failed check skip scheduling and go
     * straight to posting its message. The finally releases the lock before scheduling, so
     * scheduling runs outside the lock.
     */
    private final void queueLotwUpload() {
        OperatorPanel panel = (OperatorPanel) this.receiver;
        QsoRecord2 qso = (QsoRecord2) this.argument;
        Consumer callback = (Consumer) this.extra;
        LotwUploadManager manager = (LotwUploadManager) panel.controller;
        String recordId = qso.recordId;
        LogbookRepository repository = (LogbookRepository) panel.session;
        long startedMillis = repository.hostTime();
        MessageChannel channel = manager.logger;
        OperatorDao dao = manager.qsoDao;
        String message;
        // Unlike the status check, this waits for the lock, so a queue request is never turned
        // away as busy.
        LotwUploadManager.LOCK.lock();
        queue: {
            try {
                LotwDeliveryState state = manager.stateStore.loadLotwDelivery();
                String scheduledStation = state.callsign;
                if (!state.configured) {
                    message = "Complete LoTW setup first.";
                    // Each break leaves the labelled block, still running the finally that
                    // unlocks, and skips the scheduling step.
                    break queue;
                }
                StoredQso stored = dao.findEntityByKey(recordId);
                // The row must exist, must not be deleted, and its dxcc field must be "NORMAL".
                if (stored == null || stored.deletedFlag || !"NORMAL".equals(stored.dxcc)) {
                    message = "Choose a saved, local normal QSO.";
                    break queue;
                }
                // The scheduled station is compared with the upper-cased county field of the
                // stored row.
                if (!scheduledStation.equals(BelletoUtils.normalizeUpper(stored.county))) {
                    message = "This QSO's station callsign differs from LoTW setup.";
                    break queue;
                }
                SweepStatus activity = dao.findActivityRecord(recordId, scheduledStation);
                // Only a blocked receipt with no attempts may be queued again
                if (activity != null
                        && (!"BLOCKED".equals(activity.status) || activity.attempts != 0)) {
                    message = "LoTW already has a receipt for this QSO.";
                    break queue;
                }
                try {
                    // fromContact is called only to validate the QSO. Its result is not kept, and
                    // its IllegalArgumentException message is shown to the user as is.
                    LotwReportState.fromContact(stored.toQso());
                } catch (IllegalArgumentException invalid) {
                    message = invalid.getMessage();
                    break queue;
                }
                // The queued receipt uses the QSO start time, the request time, the record id, the
                // configured station and the encoded contact identity.
                SweepStatus queued = new SweepStatus(
                        stored.startMillis,
                        startedMillis,
                        recordId,
                        state.callsign,
                        LotwUploadManager.encodeContactIdentity(stored.toQso()));
                dao.insertActivity(queued);
                manager.refreshStatusMap();
            } catch (RuntimeException | LinkageError failure) {
                message = "LoTW could not queue this QSO.";
                channel.publish("LOTW|event=MANUAL_QUEUE_FAILED|record=" + recordId + "|error=" + failure.getClass().getSimpleName());
                // After a runtime or linkage failure, the user gets a fixed message, the failure
                // is logged with its class name and scheduling is skipped.
                break queue;
            } finally {
                LotwUploadManager.LOCK.unlock();
            }
            try {
                // This is reached only after a successful insert. If scheduling fails, the receipt
                // stays queued and the message says so.
                manager.workScheduler.schedule();
                message = "LoTW upload queued for this QSO.";
            } catch (RuntimeException | LinkageError failure) {
                message = "The QSO is saved in LoTW's pending queue, but upload could not be scheduled.";
                StringBuilder builder = CodeUtils.buildThree("LOTW|event=MANUAL_SCHEDULE_FAILED|record=", recordId, "|error=");
                channel.publish(builder.append(failure.getClass().getSimpleName()).toString());
            }
        }
        // The callback always gets the last message set, through the repository's host.
        repository.runOnHost(new ConsumerTask(callback, message, 1));
    }

    /**
     * Finishes one tile load. Under the pending lock, it clears the key from pending, tasks and
     * running, and gathers that key's callbacks plus all waiting callbacks. It then caches the
     * bitmap or marks the key blocked, tells each callback, and runs the listener once pending is
     * empty.
     */
    private final void completeBitmapLoad() {
        TileBitmapCache cache = (TileBitmapCache) this.receiver;
        String tileKey = (String) this.argument;
        BitmapEntry entry = (BitmapEntry) this.extra;
        Set<TileCallback> callbacks;
        synchronized (cache.pending) {
            cache.pending.remove(tileKey);
            cache.tasks.remove(tileKey);
            cache.running.remove(tileKey);
            callbacks = (Set<TileCallback>) cache.callbacksByKey.remove(tileKey);
            // A key with no registered callbacks still gets an empty set, so waiting callbacks can
            // be added to it.
            if (callbacks == null) {
                callbacks = new LinkedHashSet<>();
            }
            // Waiting callbacks are handed off and cleared on each completion, whichever key
            // finishes first.
            callbacks.addAll(cache.waitingCallbacks);
            cache.waitingCallbacks.clear();
        }
        // A closed cache recycles the loaded bitmap and tells no callbacks, so nothing receives a
        // recycled bitmap.
        if (cache.closed) {
            if (entry != null && entry.bitmap != null) {
                entry.bitmap.recycle();
            }
            return;
        }
        if (entry != null) {
            cache.tileCache.put(tileKey, entry);
        } else {
            synchronized (cache.pending) {
                // A failed load is remembered in blocked, capped at 256 entries by dropping
                // the first in iteration order.
                cache.blocked.add(tileKey);
                while (cache.blocked.size() > 256) {
                    cache.blocked.remove(cache.blocked.iterator().next());
                }
            }
        }
        // Callbacks run outside the lock. A failed load gives them a null bitmap, and a throwing
        // callback does not stop the rest.
        for (TileCallback callback : callbacks) {
            try {
                callback.onTileLoaded(tileKey, entry == null ? null : entry.bitmap);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        boolean empty = false;
        synchronized (cache.pending) {
            empty = cache.pending.isEmpty();
        }
        // The listener runs only when this completion left no loads pending, and its failures are
        // dropped.
        if (empty && cache.listener != null) {
            try {
                cache.listener.run();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Writes the activation's state text to that activation's metadata file through the worker's
     * backup cache.
     */
    private final void writeActivityMetadata() {
        LogbookManager manager = (LogbookManager) this.receiver;
        Activation activationState = (Activation) this.argument;
        String state = (String) this.extra;
        try {
            LogbookStore worker = manager.logbookWorker;
            File metadata = manager.activityFile(activationState);
            worker.backupCache.writeTextFile(metadata, state);
        } catch (Exception ioException) {
            // writeTextFile rethrows its IOException undeclared; only that failure is logged here.
            if (!(ioException instanceof IOException)) throw ioException;
            manager.logError("Activity metadata write failed: " + LogbookManager.describeError(ioException));
        }
    }

    /**
     * Appends a manually entered QSO to the logbook. A failed append is logged and turned into a
     * null result. The integration hook and then the callback both get the same result, null
     * included.
     */
    private final void commitManualQso() {
        RadioOperatingController controller = (RadioOperatingController) this.receiver;
        QsoRecord2 qso = (QsoRecord2) this.argument;
        ResultHandler callback = (ResultHandler) this.extra;
        WriteResult result;
        try {
            LogbookManager manager = (LogbookManager) controller.first;
            result = manager.appendQso(qso);
        } catch (Exception | LinkageError append) {
            controller.log("Manual QSO durable commit failed: " + RadioOperatingController.failureMessage(append));
            result = null;
        }
        controller.notifyQsoIntegration(result);
        callback.accept(result);
    }

    /**
     * Logs the text supplied by the action's target as a warning. If getting the text fails, the
     * label and the failure go in the warning instead, for example "Export failed: " followed by
     * the failure message.
     */
    private final void runAndReportResult() {
        RadioOperatingController controller = (RadioOperatingController) this.receiver;
        ActionDispatcher action = (ActionDispatcher) this.argument;
        String label = (String) this.extra;
        MainActivityBridge bridge = ((SessionHost) controller.third).binding.bridge;
        try {
            bridge.logWarning(((TextSupplier) action.target).getText());
        } catch (Exception | LinkageError failure) {
            bridge.logWarning(label + " failed: " + RadioOperatingController.failureMessage(failure));
        }
    }
}
