/*
 * One Runnable serves several unrelated jobs, and the mode given at construction picks which one
 * runs. The seven Object slots carry that job's inputs, and each branch of run casts them to the
 * types it needs, so a slot's meaning changes with mode. Mode 0 builds a multi-choice dialog of
 * programs at a location, 1 forwards to a result dialog, 2 refreshes three upload-status lines,
 * and 3 merges a batch of remote records into the logbook, all or none, then posts the outcome.
 * Mode 5 closes dialogs, 6 runs one serial-executor step, and every other mode reports audio
 * replaced within a keyed transmit frame.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run; any value other than 0, 1, 2, 3, 5 and 6 takes the transmit
     * branch.
     */
    public final int mode;
    /**
     * The seven slots below are untyped; what each holds depends on mode, as the casts in run
     * show.
     */
    public final Object owner;
    public final Object payload;
    public final Object extra;
    public final Object target;
    public final Object sink;
    public final Object source;
    public final Object listener;

    public DispatchRunnable(Object owner, Object payload, Object extra, Object target, Object sink, Object source, Object listener, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
        this.target = target;
        this.sink = sink;
        this.source = source;
        this.listener = listener;
    }

    /**
     * Closes the bound dialogs when run. The leading tag is the callers' number for this shape;
     * it runs as branch 5, apart from the transmit branch that the eight-argument form reaches.
     */
    public DispatchRunnable(int tag, AlertDialog[] dialogs) {
        this(dialogs, null, null, null, null, null, null, 5);
    }

    /**
     * One step of a serial executor: runs command, then lets the executor start its next task.
     * The leading tag is the executor's number for this shape; it runs as branch 6.
     */
    public DispatchRunnable(int tag, SerialExecutor2 executor, Runnable command, boolean nested) {
        this(executor, command, nested, null, null, null, null, 6);
    }

    @Override
    public final void run() {
        int mode = this.mode;
        // The kind of review raised by mode 3: it stays 2 for a record that failed validation and
        // becomes 1 for duplicates.
        int reviewKind = 2;
        switch (mode) {
            case 0:
                RelationType overlaps = RelationType.OVERLAPS;
                RelationType containedIn = RelationType.CONTAINED_IN;
                DecodeQueue databaseHolder = (DecodeQueue) this.owner;
                SweepResult sweepResult = (SweepResult) this.payload;
                TextView textView = (TextView) this.extra;
                ActivationRecord activationRecord = (ActivationRecord) this.target;
                ProgramId programId = (ProgramId) this.sink;
                ArrayList chosenEntries = (ArrayList) this.source;
                EditText editText = (EditText) this.listener;
                Context context = (Activity) databaseHolder.activity;
                int kind = sweepResult.kind;
                String message = (String) sweepResult.message;
                // Kind 4 shows the sweep's message, or a default text when that message is empty,
                // in the text view with the warning tint and as a long toast. The dialog is still
                // built from whatever items the sweep returned.
                if (kind == 4) {
                    if (message.isEmpty()) {
                        message = "Additional cached references are unavailable";
                    }
                    textView.setText(context.getString(R.string.activation_location_suggestions_unavailable, message));
                    textView.setTextColor(((ThemeColors) databaseHolder.palette).warningTint);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
                List nearby = (List) sweepResult.items;
                ArrayList options = new ArrayList();
                // From the record itself, only candidates that are active and verified are
                // offered, built with false and 0.0. The nearby entries below are built with true
                // and the item's amount instead.
                Iterator it = ((List) activationRecord.candidates).iterator();
                while (it.hasNext()) {
                    ScoredCandidate scoredCandidate = (ScoredCandidate) it.next();
                    if (scoredCandidate.isActiveVerified()) {
                        options.add(new SnapshotConfig(scoredCandidate, false, 0.0d));
                    }
                }
                // A null item list simply adds no nearby entries.
                if (nearby != null) {
                    Iterator nearbyIterator = nearby.iterator();
                    while (nearbyIterator.hasNext()) {
                        BoundedAmount boundedAmount = (BoundedAmount) nearbyIterator.next();
                        options.add(new SnapshotConfig(boundedAmount.source, true, boundedAmount.amount));
                    }
                }
                // Sorting happens before labels and checks are built, so both arrays follow the
                // sorted order and index i of each refers to options.get(i).
                options.sort(new MarkerComparator(programId));
                String[] labels = new String[options.size()];
                boolean[] checked = new boolean[options.size()];
                for (int index = 0; index < options.size(); index++) {
                    SnapshotConfig snapshotConfig = (SnapshotConfig) options.get(index);
                    ActivationReference activityEntry = snapshotConfig.config;
                    RelationType relation = snapshotConfig.inputs;
                    StringBuilder sb = new StringBuilder(activityEntry.describe());
                    // When enabled is set, the suffix shows threshold with two decimals, so 1.234
                    // reads '1.23 km', and Locale.US keeps the decimal point whatever the device
                    // locale. Otherwise the confidence picks the text. For operator-confirmed and
                    // catalog-linked entries, the relation adds 'located within' for CONTAINED_IN,
                    // 'overlapping areas' for OVERLAPS and 'same site' for anything else. Unlisted
                    // confidences read 'verified at this location'.
                    sb.append(snapshotConfig.enabled ? String.format(Locale.US, " \u00b7 possible nearby match (%.2f km)", snapshotConfig.threshold) : snapshotConfig.outputs == LocationConfidence.OPERATOR_CONFIRMED ? " \u00b7 remembered ".concat(relation == containedIn ? "located within" : relation == overlaps ? "overlapping areas" : "same site") : snapshotConfig.outputs == LocationConfidence.EXACT_NAME_MATCH ? " \u00b7 exact name match" : snapshotConfig.outputs == LocationConfidence.DETERMINISTIC_MAPPING ? " \u00b7 catalog-linked ".concat(relation == containedIn ? "located within" : relation == overlaps ? "overlapping areas" : "same site") : " \u00b7 verified at this location");
                    labels[index] = sb.toString();
                    ActivationReference candidate = snapshotConfig.config;
                    // An option starts checked when some already chosen entry has an equal program
                    // and an equal reference. The scan stops at the first match, and an empty
                    // chosen list leaves the option unchecked.
                    boolean selected = false;
                    Iterator chosen = chosenEntries.iterator();
                    while (true) {
                        if (chosen.hasNext()) {
                            ActivityEntry chosenEntry = (ActivityEntry) chosen.next();
                            if (chosenEntry.program.equals(candidate.program) && chosenEntry.reference.equals(candidate.reference)) {
                                selected = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    checked[index] = selected;
                }
                // Apply is given no listener here. The show listener receives the dialog, both
                // views, the sorted options, the chosen list and the same checked array that the
                // item listener gets.
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.activation_programs_at_location, activationRecord.label)).setMultiChoiceItems(labels, checked, new CheckedItemListener(checked, 0)).setPositiveButton(R.string.action_apply, (DialogInterface.OnClickListener) null).setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) null).create();
                dialog.setOnShowListener(new DialogShowListener7(activationRecord, databaseHolder, programId, dialog, editText, textView, options, chosenEntries, checked));
                dialog.show();
                return;
            case 1:
                ((AudioSlotFinder) this.owner).showResultDialog((AlertDialog) this.payload, (FtMode) this.extra, (RxParityMode) this.target, (String) this.sink, (String) this.source, (List) this.listener, null);
                return;
            case 2:
                String lotwText = "Local only";
                LogbookView logbookView = (LogbookView) this.owner;
                boolean[] active = (boolean[]) this.payload;
                ActivationController qrzStatus = (ActivationController) this.extra;
                QsoRecord2 qsoRecord = (QsoRecord2) this.target;
                ActivationController clublogStatus = (ActivationController) this.sink;
                ActivationController lotwStatus = (ActivationController) this.source;
                Runnable runnable = (Runnable) this.listener;
                MainActivityBridge appActivityHolder = ((ActivityBinding) logbookView.presenter).bridge;
                // Nothing happens, and the callback is not run, unless the first flag is set at
                // the moment this task runs.
                if (active[0]) {
                    String recordId = qsoRecord.recordId;
                    QsoSyncManager qrzLogbook = appActivityHolder.activity.qrzLogbook;
                    // Each service line falls back to 'Local only' when that service is absent.
                    // The callback runs only after all three lines are set.
                    qrzStatus.updateStatus(qrzLogbook == null ? "Local only" : qrzLogbook.qrzStatusText(recordId));
                    clublogStatus.updateStatus(appActivityHolder.getClublogService() == null ? "Local only" : ((ClubLogUploader) appActivityHolder.getClublogService().service).qsoStatus(recordId));
                    if (appActivityHolder.getLotwService() != null) {
                        lotwText = ((LotwUploadManager) appActivityHolder.getLotwService().uploads).qsoStatus(recordId);
                    }
                    lotwStatus.updateStatus(lotwText);
                    runnable.run();
                    return;
                }
                return;
            case 3:
                RadioOperatingController radioOperatingController = (RadioOperatingController) this.owner;
                List records = (List) this.payload;
                Function function = (Function) this.extra;
                String batchName = (String) this.target;
                String batchSource = (String) this.sink;
                ResultCallback2 callback = (ResultCallback2) this.source;
                Consumer consumer = (Consumer) this.listener;
                // The owner is the log-store controller: its session host reaches the activity's
                // logbook manager and bridge.
                SessionHost sessionHost = (SessionHost) radioOperatingController.third;
                LogbookManager logbook = sessionHost.activity.logbookManager;
                MainActivityBridge app = sessionHost.binding.bridge;
                Throwable failure = null;
                try {
                    // Every row is mapped through the function before anything is parsed, so a
                    // failing mapping aborts the whole batch.
                    ArrayList mapped = new ArrayList(records.size());
                    Iterator rows = records.iterator();
                    while (rows.hasNext()) {
                        mapped.add((Map) function.apply((Map) rows.next()));
                    }
                    String batchText = AdifLotwUtils.buildRemoteLogBatch(mapped, batchName);
                    // One clock reading stamps the parse, the import and its timestamp text, and
                    // the same reading is reused for the duplicate scan.
                    long asLong = Clock.source.getAsLong();
                    QsoLogRepository logbookRepository = logbook.database;
                    // This exception, like any other not caught by the two review handlers, ends
                    // in the general failure path at the bottom rather than in a review.
                    if (logbookRepository == null) {
                        throw new UnsupportedOperationException("ADIF import requires operator SQLite.");
                    }
                    WaterfallBuffer parsed = BelletoUtils.parseAdifLog(asLong, batchText, batchSource);
                    // The records already logged are counted, the rest are the ones ready to add.
                    QsoLoadResult partition = logbookRepository.partitionImports((ArrayList) parsed.rows);
                    ItemList itemList = new ItemList(partition.duplicates, (List) partition.imported);
                    ReadinessReport readinessReport = new ReadinessReport(parsed, itemList);
                    int retryCount = readinessReport.retryCount;
                    // The batch is imported only when both counts are zero or less; otherwise
                    // nothing from it is imported.
                    boolean clean = retryCount <= 0 && readinessReport.receivedCount <= 0;
                    if (clean) {
                        TxWindow imported = logbook.importAdif(readinessReport, app.formatTimestamp(asLong), asLong);
                        // The result goes out through app.post as a mode-14 CallbackTask that
                        // carries the report.
                        app.post(new CallbackTask(radioOperatingController, imported, callback, readinessReport, 14));
                        return;
                    }
                    // Duplicates win over validation problems: with receivedCount 2 and retryCount
                    // 1, the reason is 'Duplicate remote records' and the kind is 1.
                    boolean duplicate = readinessReport.receivedCount > 0;
                    String reason = "Duplicate remote records";
                    if (!duplicate) {
                        // Only the first ready item is reported, as 'Record ' plus its line
                        // number, a colon and its message, for instance 'Record 3: ' followed by
                        // that message. This relies on readyItems holding at least one entry here.
                        ValidationMessage validationMessage = (ValidationMessage) readinessReport.readyItems.get(0);
                        reason = "Record " + validationMessage.lineNumber + ": " + validationMessage.message;
                    }
                    if (duplicate) {
                        reviewKind = 1;
                    }
                    // Positions of colliding records are worked out only for duplicates; a
                    // validation review carries an empty list.
                    List duplicateIndexes = reviewKind == 1 ? dedupeQsoIndexes(mapped, batchName, batchSource, asLong) : Collections.EMPTY_LIST;
                    throw new ListArgumentException(reviewKind, "Remote history needs review: " + reason + ". No QSOs from this batch were imported.", duplicateIndexes);
                } catch (ListArgumentException review) {
                    app.log("Remote history merge needs review: " + review.getMessage());
                    app.post(new SwitchTask(22, consumer, review));
                    return;
                } catch (InvalidRequestException mismatch) {
                    app.log("Remote history match needs review: " + mismatch.getMessage());
                    app.post(new SwitchTask(23, consumer, mismatch));
                    return;
                } catch (Exception | LinkageError error) {
                    failure = error;
                }
                app.log("Remote history merge failed: " + RadioOperatingController.failureMessage(failure));
                app.post(new ErrorDispatchTask(consumer, failure, 0));
                return;
            case 5: {
                // Dialogs already closed, or never built, are skipped.
                for (AlertDialog bound : (AlertDialog[]) this.owner) {
                    if (bound != null && bound.isShowing()) {
                        bound.dismiss();
                    }
                }
                return;
            }
            case 6: {
                SerialExecutor2 executor = (SerialExecutor2) this.owner;
                try {
                    ((Runnable) this.payload).run();
                } finally {
                    // The next task starts even when this one threw, so the queue never stalls.
                    synchronized (executor.lock) {
                        executor.scheduleNext();
                    }
                }
                return;
            }
            default:
                // QsoLogStore's waveform poller: the transmitter and its transmit state.
                QsoTransmitter transmitCoordinator = (QsoTransmitter) this.owner;
                TransmitState transmitState = (TransmitState) this.payload;
                PairKey pairKey = (PairKey) this.extra;
                DecodeClassifier decodeClassifier = (DecodeClassifier) this.target;
                RfPowerAdjuster rfPowerAdjuster = (RfPowerAdjuster) this.sink;
                PreparedQso original = (PreparedQso) this.source;
                PreparedQso previous = (PreparedQso) this.listener;
                // All four updates happen under the transmit state's lock, so other code that
                // locks the same object never sees them half done.
                synchronized (transmitState) {
                    transmitState.paused = true;
                    transmitState.queued = pairKey;
                    transmitState.lastRequest.set(pairKey.first);
                    // Pending is cleared only when it is this very pair, compared by identity; a
                    // different pair stays pending.
                    if (transmitState.pending == pairKey) {
                        transmitState.pending = null;
                    }
                }
                // The QSO transmit context's primary is the activity bridge.
                MainActivityBridge holder = (MainActivityBridge) transmitCoordinator.qsoContext.primary;
                holder.post(new AppTask(holder, 1));
                // Read once, so the logged write time and the offset agree. With clockMillis 15230
                // and startTime 15000, the offset logged is 230.
                long clockMillis = holder.getClockMillis();
                decodeClassifier.finish(false);
                // Records failure kind 2 before logging the call, message and timing stages.
                rfPowerAdjuster.recordFailure(2, "Audio changed within the keyed frame; remote delivery unknown");
                rfPowerAdjuster.logStage("audio-replaced", "remoteDelivery=unknown mixed=true call=" + pairKey.first.target.callsign + " message='" + pairKey.first.message + "' generation=" + pairKey.second.generation);
                rfPowerAdjuster.logStage("audio-replaced-origin", "originalMessage='" + original.message + "' previousMessage='" + previous.message + "'");
                rfPowerAdjuster.logStage("audio-replaced-timing", BaseRecord.appendLong(new StringBuilder("remoteDelivery=unknown pcmWriteClockMillis=").append(clockMillis).append(" slotOffsetMillis="), clockMillis - original.startTime, " timingBasis=first-positive-pcm-write-callback"));
                return;
        }
    }

    /**
     * The positions (from 0, ascending) of the remote records that share their QSO identity with
     * another record of the same batch. Each record is parsed alone; one that does not give exactly
     * one QSO has no identity and is never listed. An empty list means no such collision was found.
     */
    public static List<Integer> dedupeQsoIndexes(List records, String batchName, String batchSource, long nowMs) {
        LinkedHashMap<String, List<Integer>> positionsByKey = new LinkedHashMap<>();
        for (int index = 0; index < records.size(); index++) {
            // Each record is wrapped in a one-item list and then built and parsed exactly as a
            // whole batch would be, so its identity comes from the same parsing.
            ArrayList<Map<String, String>> single = new ArrayList<>(1);
            single.add((Map<String, String>) records.get(index));
            List parsed = (List) BelletoUtils.parseAdifLog(nowMs,
                    AdifLotwUtils.buildRemoteLogBatch(single, batchName), batchSource).rows;
            if (parsed.size() != 1) {
                continue;
            }
            String key = OperatorUtils.qsoKey((QsoRecord2) parsed.get(0));
            // The linked map keeps keys in first-seen order, and each list holds ascending
            // positions.
            positionsByKey.computeIfAbsent(key, unused -> new ArrayList<>()).add(index);
        }
        ArrayList<Integer> collisions = new ArrayList<>();
        for (List<Integer> positions : positionsByKey.values()) {
            // Only keys seen two or more times contribute; for keys A, B, A, C, B the groups are
            // [0, 2] and [1, 4].
            if (positions.size() > 1) {
                collisions.addAll(positions);
            }
        }
        // Groups are appended key by key, so sorting gives one ascending list, [0, 1, 2, 4] in
        // that example.
        Collections.sort(collisions);
        return collisions;
    }
}
