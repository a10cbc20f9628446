/*
 * Runs one of many small UI and background jobs chosen by kind; first and second hold the job's
 * two inputs and are cast to the types that kind expects. The jobs include caching and verifying
 * QRZ rows, previewing and saving TQSL backups, updating labels and buttons, dispatching uploads
 * for a logged QSO, and persisting activity and ignored-station changes. Many kinds just forward
 * second to a consumer held in first. Inputs of the wrong type fail with a ClassCastException at
 * run time, and any kind not listed goes to the default presentation update.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.QrzCacheDatabase_Impl;
import app.belleto.app.R;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class SwitchTask implements Runnable, Action {
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Kind 0: first is the list of QrzRecord rows, and second is the app whose primary
                // is the QRZ cache database.
                ArrayList<?> rows = (ArrayList<?>) first;
                AppSupport app = (AppSupport) second;
                // Store every sanitized row first, then read each one back and compare it field by field.
                for (Object item : rows) {
                    SanitizedRecord record = SanitizedRecord.sanitize((QrzRecord) item);
                    // An invalid row stops the whole job with a state message. Rows before it have
                    // already been written.
                    if (record == null) { SpotClient.raiseStateMessage("Invalid QRZ station row"); return; }
                    // Each row is written by a SwitchDispatcher kind 21 task that runs blocking on
                    // the database.
                    DatabaseExecutor.performBlocking((QrzCacheDatabase_Impl) app.primary, false, true, new SwitchDispatcher(21, app, record));
                }
                // A row that is missing when read back, or any differing field, raises one failure
                // message and stops the check.
                for (Object item : rows) {
                    String callsign = BelletoUtils.normalizeUpper(((QrzRecord) item).call);
                    SanitizedRecord stored = (SanitizedRecord) DatabaseExecutor.performBlocking(
                            (QrzCacheDatabase_Impl) app.primary, true, false, new DaoQueryTask(20, callsign));
                    if (stored != null) {
                        // Sanitizes the input again so that it is compared in the same form as the
                        // stored copy.
                        SanitizedRecord sanitized = SanitizedRecord.sanitize((QrzRecord) item);
                        if (sanitized != null && stored.callsign.equals(sanitized.callsign)
                                && stored.displayName.equals(sanitized.displayName) && stored.nickname.equals(sanitized.nickname)
                                && stored.aliases.equals(sanitized.aliases) && stored.city.equals(sanitized.city)
                                && stored.state.equals(sanitized.state) && stored.county.equals(sanitized.county)
                                && stored.country.equals(sanitized.country) && stored.grid.equals(sanitized.grid)
                                && stored.dxcc.equals(sanitized.dxcc) && stored.licenseClass.equals(sanitized.licenseClass)
                                && stored.expirationDate.equals(sanitized.expirationDate) && stored.qslManager.equals(sanitized.qslManager)
                                && stored.eqsl == sanitized.eqsl && stored.mailQsl == sanitized.mailQsl
                                && stored.modifiedDate.equals(sanitized.modifiedDate) && stored.fetchedAtMillis == sanitized.fetchedAtMillis
                                && stored.expiresAtMillis == sanitized.expiresAtMillis) {
                            continue;
                        }
                    }
                    SpotClient.raiseStateMessage("QRZ station verification failed"); return;
                }
                return;
            }
            case 1: {
                DeferredTask2 task = (DeferredTask2) first;
                // Clears the task's owner before posting it to the scroll view's queue.
                task.owner = null;
                ((ScrollView) second).post(task);
                return;
            }
            case 2: ((ResultHandler) first).accept((QsoDiagnostics) second); return;
            case 3: ((MainActivityBridge) first).logMessage((String) second); return;
            case 4: {
                LogbookView owner = (LogbookView) first;
                Button button = (Button) second;
                List<QsoRecord2> deduplicated = ((ActivityBinding) owner.presenter).getQsos();
                String identifier;
                AdifMode idLock = (AdifMode) ((AppSupport) owner.helper).secondary;
                // Reads the last logged record id while holding the lock on the shared AdifMode
                // object.
                synchronized (idLock) { identifier = idLock.mode; }
                QsoRecord2 latest = null;
                // Takes the first QSO whose record id matches. No match hides the button.
                for (QsoRecord2 rec : deduplicated) if (rec.recordId.equals(identifier)) {
                    latest = rec; break;
                }
                button.setVisibility(latest == null ? Button.GONE : Button.VISIBLE);
                if (latest != null) {
                    // The label shows the callsign, band and mode, plus the end time formatted
                    // with the colon time formatter.
                    button.setText(((Activity) owner.host).getString(R.string.manual_qso_last_logged, latest.callsign,
                            latest.resolvedBandName(), latest.adifModeName(), DateUtils.format(DateUtils.colonTimeFormatter,
                                    latest.endMillis)));
                }
                return;
            }
            case 5: {
                RadioOperatingController owner = (RadioOperatingController) first;
                LogbookRepository repository = (LogbookRepository) owner.third;
                // Holds the read bytes only while they have not been handed off; those are wiped on failure.
                byte[] copy = null;
                try {
                    try (InputStream input = ((ContentResolver) owner.first).openInputStream((Uri) second)) {
                        byte[] data = TqslBackups.readLimitedBytes(input);
                        // Set right after the read, so that a parse failure still wipes the bytes
                        // in finally.
                        copy = data;
                        BackupPayload backup = TqslBackups.parseBackup(data, repository.hostTime()).payload();
                        // Cleared before the data is handed to the host task, so finally leaves
                        // the handed-off bytes intact.
                        copy = null;
                        repository.runOnHost(new TaskRunnable4(owner, data, backup, 18));
                    }
                } catch (Exception | LinkageError error) {
                    // Any read or parse error, including a linkage error, is reported as a preview
                    // failure.
                    owner.reportBackupFailure("PREVIEW", "Selected file is not a usable TQSL backup.", error);
                } finally { if (copy != null) Arrays.fill(copy, (byte) 0); }
                return;
            }
            case 6: ((LotwBackupDialogController) ((RadioOperatingController) first).fourth).setProgressText((String) second); return;
            case 7: {
                RadioOperatingController owner = (RadioOperatingController) first;
                LogbookRepository repository = (LogbookRepository) owner.third;
                // This buffer is always zeroed before the case returns: when saved, when skipped
                // because uploads could not be stopped, and on failure. Callers must not reuse it.
                byte[] copy = (byte[]) second;
                try {
                    // When isConfigured is false, a kind 3 BackupTask runs on the host instead of
                    // the save.
                    if (!((LotwUploadManager) ((ForwardingCallback) owner.fifth).target).isConfigured()) {
                        repository.runOnHost(new BackupTask(owner, 3));
                    } else {
                        // Parses before writing, so a bad backup throws and is reported before
                        // writeBackup is reached.
                        BackupPayload backup = TqslBackups.parseBackup(copy, repository.hostTime()).payload();
                        ((LotwBackupStore) owner.second).writeBackup(copy);
                        repository.runOnHost(new BackupStatusUpdater(owner, backup, 1));
                    }
                } catch (Exception | LinkageError error) {
                    owner.reportBackupFailure("SAVE", "TQSL backup could not be saved; the previous import remains available.", error);
                } finally { Arrays.fill(copy, (byte) 0); }
                return;
            }
            case 8: {
                OperatorPanel owner = (OperatorPanel) first;
                String text = (String) second;
                TextView view = ((LotwBackupDialogController) owner.gpsState).backupSubtitle;
                // The subtitle view may be missing, in which case the text is dropped.
                if (view != null) view.setText(text);
                return;
            }
            case 9: ((GuardedConsumer) first).accept((String) second); return;
            case 10: ((ActionConsumer) first).accept((String) second); return;
            case 11: {
                // The LoTW history start is IndexedTask kind 11's: it checks web report access,
                // reads the saved checkpoint and imports the ranges still to do.
                new IndexedTask(11, (QsoSyncManager) first, (LocalDate) second).run();
                return;
            }
            case 12: {
                LotwBackupDialogController owner = (LotwBackupDialogController) ((QsoLogStore) first).cache;
                String detail = (String) second;
                // A null or blank detail is replaced with a default explanation.
                if (detail == null || detail.isBlank()) detail = "the backup or device signing provider is unavailable.";
                String message = "Local signing check failed: " + detail;
                TextView view = owner.progressLabel;
                if (view != null) view.setText(message);
                return;
            }
            case 13: {
                MainActivity owner = (MainActivity) first;
                QsoRecord2 record = (QsoRecord2) second;
                QrzLogbookPanel panel = owner.qrzPanel;
                ActivationSession2 activation = owner.activationSession;
                ActionConsumer3 qrzAction = new ActionConsumer3(15, panel);
                ServiceUploadAction clubLogAction = new ServiceUploadAction(activation, 0);
                ServiceUploadAction lotwAction = new ServiceUploadAction(activation, 1);
                SessionAdapter dispatcher = new SessionAdapter();
                dispatcher.target = new DispatchingConsumer((ActivityBinding) activation.host, 0);
                // A null record dispatches nothing. Otherwise QRZ, ClubLog and LoTW are notified
                // in that order.
                if (record != null) {
                    dispatcher.notifyInsertion("QRZ", qrzAction, record);
                    dispatcher.notifyInsertion("ClubLog", clubLogAction, record);
                    dispatcher.notifyInsertion("LoTW", lotwAction, record);
                }
                return;
            }
            case 14: {
                MainPanelController owner = (MainPanelController) first; ModeChangeAction action = (ModeChangeAction) second;
                // Runs the mode change now unless the action gate defers it.
                if (owner.host.activity.views.actionGate.tryDefer(action) == false) action.run();
                return;
            }
            case 15: {
                MainPanelController owner = (MainPanelController) first; AlertDialog dialog = (AlertDialog) second;
                owner.host.prepareDialog(dialog); View b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // After the dialog is prepared, the positive button's click listener is replaced.
                // A missing button is left alone.
                if (b != null) b.setOnClickListener(new ActionClickListener6(owner, dialog, 8));
                return;
            }
            case 16: ((ManualQsoSaveHandler) first).accept((ExchangeSpec) second); return;
            case 17: {
                ActionRunnable2 action = (ActionRunnable2) first; MainActivityBridge consumer = (MainActivityBridge) second;
                // After the action runs, controls, status and panels are refreshed in that order.
                action.run(); consumer.refreshControls(); consumer.refreshStatus(); consumer.refreshPanels();
                return;
            }
            case 18: ((ClockHost) first).applyRadioStatus((RadioStatus2) second); return;
            case 19: {
                ClockHost host = (ClockHost) first;
                String reason = (String) second;
                AlertPlayer heartbeat = ((MainActivityBridge) host.bridge).activity.views.txAlert;
                // The alert plays only when a player exists. The status text and refresh happen
                // either way.
                if (heartbeat != null) heartbeat.play(3);
                ((MainActivityBridge) host.bridge).activity.rxStatus = "TX watchdog: " + reason;
                ((MainActivityBridge) host.bridge).refreshStatus();
                return;
            }
            case 20: ((MainActivityBridge) ((ClockHost) ((AppSupport) first).secondary).bridge).logMessage((String) second); return;
            case 21: {
                LogbookManager owner = (LogbookManager) first;
                Activation candidate = (Activation) second;
                try { owner.database.updateActivity(candidate); }
                catch (RuntimeException | LinkageError error) { owner.reportError("Activity database write failed: ".concat(LogbookManager.describe(error))); return; }
                owner.notifyChanged("activity metadata update");
                return;
            }
            case 22: {
                ListArgumentException error = (ListArgumentException) second;
                ((Consumer) first).accept(new ItemGroup(error.code, error.getMessage(), error.items));
                return;
            }
            // Invalid requests are always reported with code 2.
            case 23: ((Consumer) first).accept(new ItemGroup(2, ((InvalidRequestException) second).getMessage())); return;
            case 24: {
                RadioOperatingController owner = (RadioOperatingController) first; List<?> channels = (List<?>) second;
                try { QsoLogRepository database = ((LogbookManager) owner.first).database;
                    // Saves while holding the database object's lock. A null database skips the
                    // save without a message.
                    if (database != null) synchronized (database) { database.activityService.saveIgnoredStations(channels); } }
                catch (RuntimeException | LinkageError error) { ((MainActivityBridge) owner.third).logByKind("Station ignore persistence failed: " + error.getMessage()); ((MainActivityBridge) owner.third).logWarning("Station ignore preference could not be stored."); }
                return;
            }
            case 25: ((ActionConsumer) first).accept((File) second); return;
            case 26: ((ActionConsumer) first).accept((ReadinessReport) second); return;
            case 27: {
                // Built only by RadioOperatingController.postBackup, whose third slot is the
                // SessionHost and whose action is a BackupTask.
                RadioOperatingController controller = (RadioOperatingController) first; Runnable action = (Runnable) second;
                MainActivity activity = ((SessionHost) controller.third).activity;
                // Re-applies the binding's current value before running the action.
                String value = ((ActivityBinding) activity.activationSession.host).currentValue();
                ((ActivityBinding) activity.activationSession.host).reapply(value);
                action.run();
                return;
            }
            case 28: {
                RadioOperatingController controller = (RadioOperatingController) first;
                QsoRecord2 rec = (QsoRecord2) second;
                // Passes the radio port entries, snapshotted at the current clock time, to the
                // timeline follow-up. On failure only the error's class name is logged.
                try { ((LogbookManager) controller.first).followUpTimeline(rec, ((OperatingStatePersister) controller.fourth).radioPort.snapshotEntries(Clock.nowMillis.getAsLong())); }
                catch (Exception | LinkageError error) { ((MainActivityBridge) controller.third).logByKind("QSO timeline follow-up failed: ".concat(error.getClass().getSimpleName())); }
                return;
            }
            // Every kind not matched above requests a presentation update, with second as the
            // RunMode array.
            default: ((PresentationScheduler) first).requestUpdate((RunMode[]) second); return;
        }
    }
}
