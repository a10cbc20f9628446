/*
 * Routes a single value to one of several actions, chosen by an integer kind fixed at
 * construction, and casts the stored target to whatever type that kind works on. Most kinds pass a
 * message or task to a method on the target. A few do more work inline: promoting a waiting
 * cleanup request, offering a choice of POTA references, logging a transmit decision, running a
 * decode job or buffering events. Preview failures that arrive through the callback interface are
 * turned into text and sent through the same accept path. If a kind is paired with a target or
 * argument of another type, the cast fails with a ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class ActionConsumer3 implements Consumer, PreviewCallback {
    /**
     * Selects the branch in accept; any value other than 0 to 25 takes the default branch.
     */
    public final int kind;
    /**
     * Receiver of the action; its runtime type must match the cast its kind applies, and only kind
     * 15 checks it for null.
     */
    public final Object target;

    public ActionConsumer3(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * A preview that could not be queued (ActionConsumer kind 11) reaches kind 2 as its failure
     * text: the trimmed message, or the exception's class name when it has none, as CheckTask
     * words a failed preview.
     */
    @Override
    public void onFailure(Throwable error) {
        String message = error.getMessage();
        // The text goes through whatever branch this instance's kind selects; a message that is
        // blank after trimming, such as "  ", also falls back to the class name.
        accept(message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message.trim());
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ((MainActivityBridge) ((AppSupport) this.target).primary).logInfoToFile((String) obj);
                return;
            case 1:
                ((UiPoster) this.target).runOnUi((Runnable) obj);
                return;
            case 2:
                ((AppLogger) this.target).binding.logError("ADIF preview failed: " + ((String) obj));
                return;
            case 3:
                ShutdownRegistry shutdownRegistry = (ShutdownRegistry) this.target;
                // The message appends the throwable's toString, not just its message; if the
                // logger throws, the text still reaches standard error instead of escaping the
                // consumer.
                String message = "Late shutdown unavailable: " + ((Throwable) obj);
                try {
                    shutdownRegistry.logger.write(message);
                    return;
                } catch (RuntimeException | LinkageError unused) {
                    System.err.println(message);
                    return;
                }
            case 4:
                ((CqTransmitBridge) this.target).handleText((String) obj);
                return;
            case 5:
                ((RuntimeServiceHub) this.target).showDialog((AlertDialog) obj);
                return;
            case 6:
                SyncSession syncSession = (SyncSession) this.target;
                boolean booleanValue = ((Boolean) obj).booleanValue();
                // A completed cleanup frees the application's runtime slot: the request waiting for
                // it (an activity recreated meanwhile) becomes the running one.
                ValueTriple coordinator = syncSession.coordinator;
                if (booleanValue && coordinator != null && coordinator.first == syncSession.cleanupRequest) {
                    coordinator.first = coordinator.second;
                    coordinator.second = null;
                    // A runtime retained across a configuration change is handed to it.
                    if (coordinator.first != null && syncSession.runtime != null && syncSession.runtime.retained) {
                        ((SyncSession) ((CleanupRequest) coordinator.first).target.delegate).runtime = syncSession.runtime;
                    }
                }
                // The listener is told only after the runtime slot has been updated, so it sees
                // the promoted request; with no listener the result is dropped.
                RadioSession2 listener = syncSession.listener;
                if (listener != null) {
                    listener.complete(booleanValue);
                    return;
                }
                return;
            case 7:
                ReceiveHostAdapter receiveHostAdapter = (ReceiveHostAdapter) this.target;
                ((ActivityBinding) receiveHostAdapter.activity.services.dispatcher).postStatus((String) obj);
                return;
            case 8:
                ((ThreadPoolExecutor) this.target).execute((Runnable) obj);
                return;
            case 9:
                ((LogForwarder) this.target).onMessage((String) obj);
                return;
            case 10:
                DatabaseTransfer databaseTransfer = (DatabaseTransfer) this.target;
                // The failure text fills the single placeholder of the backup-failed string
                // resource.
                Object[] formatArgs = {(String) obj};
                ((ActivityBinding) databaseTransfer.transferDeps).logError(databaseTransfer.activity.getString(R.string.operator_database_backup_failed, formatArgs));
                return;
            case 11:
                DialogHost dialogHost = (DialogHost) this.target;
                ActivationRecord activationRecord = (ActivationRecord) obj;
                // While the host is paused, the activation result is ignored entirely: nothing is
                // applied and no dialog appears.
                if (dialogHost.paused) {
                    return;
                }
                // Only POTA references are kept; for example, a record holding two POTA references
                // and one other yields a two-entry list.
                ArrayList references = new ArrayList();
                for (ActivationReference activationReference : (List<ActivationReference>) activationRecord.getReferences()) {
                    if (ProgramId.POTA.equals(activationReference.program)) {
                        references.add(activationReference);
                    }
                }
                if (references.isEmpty()) {
                    return;
                }
                // A single match is applied without asking; several matches get a chooser whose
                // item positions line up with the list handed to the click listener.
                if (references.size() == 1) {
                    dialogHost.applyActivation((ActivationReference) references.get(0));
                    return;
                }
                String[] labels = new String[references.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = ((ActivationReference) references.get(i)).describe();
                }
                AlertDialog dialog = new AlertDialog.Builder(dialogHost.context).setTitle(R.string.activation_add_pota_location).setItems(labels, new DialogClickListener2(8, dialogHost, references)).setNegativeButton(R.string.action_cancel, null).create();
                // The dialog is stored on the host before it is shown; the dismiss listener gets
                // the same instance, and the support object is told about the dialog after show.
                dialogHost.activeDialog = dialog;
                dialog.setOnDismissListener(new DismissListener2(dialogHost, dialog, 1));
                dialog.show();
                dialogHost.support.showDialog(dialog);
                return;
            case 12:
                ((RuntimeServiceHub) this.target).logMessage((String) obj);
                return;
            case 13:
                ((HistoryImporter) this.target).endWithMessage("QRZ history import paused: " + ((ItemGroup) obj).label + " Progress is saved; use Resume QRZ history to continue.");
                return;
            case 14:
                ((DensityHolder) this.target).record((String) obj);
                return;
            case 15:
                QrzLogbookPanel qrzLogbookPanel = (QrzLogbookPanel) this.target;
                QsoRecord2 qsoRecord = (QsoRecord2) obj;
                if (qrzLogbookPanel != null) {
                    QsoSyncManager qsoSyncManager = (QsoSyncManager) qrzLogbookPanel.model;
                    // The timestamp is taken when the record arrives, not when the queued commit
                    // later runs.
                    long timestamp = Clock.SYSTEM.getAsLong();
                    DensityHolder densityHolder = (DensityHolder) qsoSyncManager.generation;
                    // A null record, like a null panel, is ignored without any log line.
                    if (qsoRecord != null) {
                        UiUpdate commitTask = new UiUpdate(qsoSyncManager, qsoRecord, timestamp, 14);
                        // When the task is not accepted, the commit does not run here. Only a
                        // COMMIT_DEFERRED line with the record id is written.
                        // The panel's service hub holds the activity's session; the commit goes
                        // to the activity's scoped tasks.
                        if (!((ActivityBinding) ((ActivationSession2) densityHolder.owner.target).host).activity.scopedTasks.submit(commitTask, "qrz-logbook-commit")) {
                            densityHolder.record("QRZ_LOGBOOK|event=COMMIT_DEFERRED|record=" + qsoRecord.recordId);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 16:
                ((AppSupport) this.target).postMessage((String) obj);
                return;
            case 17:
                QsoSession session = (QsoSession) this.target;
                CqMessage cqMessage = ((TxPlan) obj).payload;
                long now = Clock.SYSTEM.getAsLong();
                // The next message is looked up for the current time; the fields below are
                // gathered before its usability is checked.
                SpotRecord nextMessage = session.nextMessage(now);
                SessionAdapter sessionAdapter = session.services;
                OperatorId operatorId = session.qsoState.listenBand;
                Enum candidateReason = ((TxPlan) obj).route;
                String nextCall = cqMessage != null ? cqMessage.call : "NA";
                FtMode ftMode = cqMessage != null ? cqMessage.mode : null;
                OperatorId nextSlot = cqMessage != null ? cqMessage.slot : null;
                double snr = cqMessage != null ? cqMessage.snr : Double.NaN;
                double reportSnr = cqMessage != null ? cqMessage.snr : Double.NaN;
                // REPORT is formatted only for a present message with a finite SNR; SNR itself
                // stays NaN without a message and prints as NA.
                String formatSignedOffset = (cqMessage == null || !Double.isFinite(reportSnr)) ? "NA" : AdifLotwUtils.formatSignedOffset(reportSnr);
                long heardSince = cqMessage == null ? -1L : cqMessage.heardSince;
                MessageType messageType = cqMessage == null ? null : cqMessage.messageType;
                QsoQueueManager qsoQueueManager = (QsoQueueManager) sessionAdapter.target;
                // Nothing is recorded without a usable next message, even though the fields above
                // were already computed.
                if (nextMessage == null || !nextMessage.isUsable()) {
                    return;
                }
                // Each field falls back to NA when it is missing or malformed. NEXT needs 3 to 20
                // characters from A-Z, 0-9 or '/' with at least one digit, so K1ABC passes and CQ
                // fails. REPORT needs a sign and two digits, such as +05. HEARD needs a
                // non-negative value, so the -1 used for an absent message prints NA.
                qsoQueueManager.recordAction(nextMessage, "FOX_DECISION|GEN=" + nextMessage.primaryValue + "|AT=" + nextMessage.secondaryValue + "|MODE=" + nextMessage.source + "|TX=" + FoxDecisionFormatter.valueOrNa(operatorId) + "|REASON=" + candidateReason + "|NEXT=" + (nextCall != null && nextCall.matches("(?=[A-Z0-9/]{3,20}$)(?=.*[0-9])[A-Z0-9/]+") ? nextCall : "NA") + "|NEXTMODE=" + FoxDecisionFormatter.valueOrNa(ftMode) + "|NEXTSLOT=" + FoxDecisionFormatter.valueOrNa(nextSlot) + "|SNR=" + (Double.isFinite(snr) ? Double.toString(snr) : "NA") + "|REPORT=" + (formatSignedOffset.matches("[+-][0-9]{2}") ? formatSignedOffset : "NA") + "|HEARD=" + (heardSince >= 0 ? Long.toString(heardSince) : "NA") + "|TYPE=" + FoxDecisionFormatter.valueOrNa(messageType));
                return;
            case 18:
                SettingsStore settingsStore = (SettingsStore) this.target;
                String deviceKey = (String) obj;
                // A missing device key is saved as an empty string rather than removing the entry;
                // apply writes in the background without blocking.
                settingsStore.preferences.edit().putString("usb_device_key", deviceKey == null ? "" : deviceKey).apply();
                return;
            case 19:
                ((LogForwarder) this.target).debug((String) obj);
                return;
            case 20:
                ExchangeBuilder exchangeBuilder = (ExchangeBuilder) this.target;
                DecodeJob decodeJob = (DecodeJob) obj;
                ReceiveWindowHistory receiveWindowHistory = (ReceiveWindowHistory) exchangeBuilder.settings;
                ReceiveHostAdapter hostAdapter = (ReceiveHostAdapter) exchangeBuilder.cache;
                // Marks jobs that passed the operating-context filter. Only those get the
                // audio-slot analysis, whether decoding succeeds, fails with a caught exception or
                // throws further.
                boolean accepted = false;
                try {
                    try {
                        // A job built for an outdated operating context is noted in the window
                        // history and on the job, then dropped; accepted is still false, so no
                        // analysis runs.
                        if (!hostAdapter.activity.decodeFilter.isAcceptable(decodeJob)) {
                            receiveWindowHistory.setWindowNote(decodeJob.mode, decodeJob.windowStart, decodeJob.window, "not searched: operating context changed before decode");
                            receiveWindowHistory.recordNote(decodeJob, "discarded: operating context changed before decode");
                            return;
                        }
                        accepted = true;
                        // Queue delay is the time since the job started, clamped at zero. A job
                        // started 1200 ms ago shows running queue=1200ms, and a clock that moved
                        // backwards shows 0ms.
                        long max = Math.max(0L, Clock.nowMillis() - decodeJob.startedAt);
                        receiveWindowHistory.setWindowNote(decodeJob.mode, decodeJob.windowStart, decodeJob.window, "running queue=" + max + "ms");
                        hostAdapter.decodeWindow(decodeJob, max);
                        exchangeBuilder.runSafely(new DecodeStatusTask(exchangeBuilder, 0), "decode status");
                    } catch (Exception | LinkageError e) {
                        // Exceptions and linkage errors stop here. The window and the job get a
                        // note with the exception's simple name, then an error message and an
                        // error status are posted through runSafely.
                        String failureNote = "processing failed: " + e.getClass().getSimpleName();
                        receiveWindowHistory.setWindowNote(decodeJob.mode, decodeJob.windowStart, decodeJob.window, failureNote);
                        receiveWindowHistory.recordNote(decodeJob, failureNote);
                        exchangeBuilder.runSafely(new RadioTask(21, exchangeBuilder, e), "decode error message");
                        exchangeBuilder.runSafely(new DecodeStatusTask(exchangeBuilder, 1), "decode error status");
                    }
                } catch (Throwable failure) {
                    // an accepted job still gets its slot analysis before the failure propagates
                    if (accepted) {
                        exchangeBuilder.runSafely(new DeferredCall(exchangeBuilder, decodeJob, 1), "audio-slot analysis");
                    }
                    throw failure;
                }
                // Normal completion and caught failures both reach this point and run analysis
                // variant 0; the rethrow path above uses variant 1.
                if (accepted) {
                    exchangeBuilder.runSafely(new DeferredCall(exchangeBuilder, decodeJob, 0), "audio-slot analysis");
                }
                return;
            case 21:
                ((AtomicReference) this.target).set(obj);
                return;
            case 22:
                SpotsController spotsController = (SpotsController) this.target;
                Boolean saved = (Boolean) obj;
                Activity activity = spotsController.activity;
                // The toast appears only when saving failed and the activity is still alive, so a
                // finishing or destroyed activity never raises one.
                if (saved.booleanValue() || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Toast.makeText(activity, R.string.map_source_save_failed, Toast.LENGTH_LONG).show();
                return;
            case 23:
                ((ActivityBinding) this.target).showMessage((String) obj);
                return;
            case 24:
                ((QsoQueueManager) this.target).logEvent((DecodeAction) obj);
                return;
            case 25:
                EventBatchFlusher eventBatchFlusher = (EventBatchFlusher) this.target;
                String entry = (String) obj;
                // The flusher's monitor is held, so the flushed check, the size check and the
                // append act as one step against other code locking the same flusher.
                synchronized (eventBatchFlusher) {
                    if (!eventBatchFlusher.flushed) {
                        // Before the flush, at most 64 entries are kept: a 65th entry evicts the
                        // oldest and raises droppedCount by one.
                        if (eventBatchFlusher.pending.size() == 64) {
                            eventBatchFlusher.pending.removeFirst();
                            eventBatchFlusher.droppedCount++;
                        }
                        eventBatchFlusher.pending.addLast(entry);
                        return;
                    }
                    // Once flushed, the entry itself is not stored; onStart receives 1L instead.
                    eventBatchFlusher.onStart.accept(1L);
                    return;
                }
            default:
                ((ActivityBinding) ((MainActivity) ((AppSupport) ((MainViewHolder) ((ReferenceListUpdater) this.target).holder).clockPanel.support).primary).services.dispatcher).postStatus((String) obj);
                return;
        }
    }
}
