package unnamed;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background and UI steps, told apart by kind. Kind 0 looks up the cached activation locations
 * inside a map's bounds. Kind 1 reports a failed audio slot analysis. Kind 2 shows the outcome of
 * saving ClubLog credentials and kind 3 checks entered ClubLog credentials without saving them.
 * Kind 6 saves the LoTW history checkpoint once every segment of a date range is stored, then
 * goes on with the remaining ranges. Kind 7 previews a picked ADIF file on the operating
 * controller's queue (nothing is written). Kind 10 applies a QSO-completion log result after its
 * recovery decode failed. Kind 11 delivers a settings operation's result on the UI thread.
 */
public final class CheckTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public CheckTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ActivationDialogController controller = (ActivationDialogController) first;
                GeoBounds bounds = (GeoBounds) second;
                ItemList programs = (ItemList) third;
                LatLon origin = (LatLon) fourth;
                Consumer consumer = (Consumer) fifth;
                // Runs on a background task; only a usable lookup hands its locations on, and a
                // null list tells the map to keep the markers it already shows.
                CatalogLookupResult result = ((CatalogSession) controller.binding).resolver.lookup(bounds, programs, origin);
                List found = result.status == 1 ? result.entries : null;
                ((MainActivityBridge) controller.sessionAlt.primary).post(() -> consumer.accept(found));
                return;
            }
            case 1: {
                // The audio slot analysis failed: the finder closes its progress dialog and reports
                // the failure instead of a result.
                AudioSlotFinder finder = (AudioSlotFinder) first;
                finder.showResultDialog((AlertDialog) second, (FtMode) third, (RxParityMode) fourth,
                        null, null, Collections.emptyList(), (Throwable) fifth);
                return;
            }
            case 2: {
                ClubLogPanel panel = (ClubLogPanel) first;
                Object token = second;
                Button startButton = (Button) third;
                String error = (String) fourth;
                EditText passwordField = (EditText) fifth;
                // A result for an older request leaves the panel alone; the button is re-enabled
                // only for the request still pending.
                if (panel.pendingKey != token || token == null) {
                    return;
                }
                startButton.setEnabled(true);
                if (error == null) {
                    // The saved password is not kept on screen once ClubLog accepted it.
                    passwordField.setText("");
                    panel.refreshStatus();
                } else {
                    panel.statusView.setText(error);
                }
                return;
            }
            case 3: {
                ClubLogPanel panel = (ClubLogPanel) first;
                String email = (String) second;
                String password = (String) third;
                Object token = fourth;
                Button button = (Button) fifth;
                ClockHost host = panel.taskRunner;
                // The entered credentials are tried without being saved; the outcome goes back to
                // the panel on the main thread.
                boolean passed;
                try {
                    panel.clubLog.checkAccount(host.bridge.nowMillis(), email, password);
                    passed = true;
                } catch (Exception | LinkageError failure) {
                    // Only the exception class name is logged, not its message or the credentials.
                    host.log("CLUBLOG|event=CHECK_FAILED|error=" + failure.getClass().getSimpleName());
                    passed = false;
                }
                host.post(new TaskRunnable2(panel, token, button, passed, 1));
                return;
            }
            case 6: {
                QsoSyncManager importer = (QsoSyncManager) first;
                SessionEntry account = (SessionEntry) second;
                DateRange window = (DateRange) third;
                List remaining = (List) fourth;
                ImportCounts counts = (ImportCounts) fifth;
                try {
                    // Ranges run from the newest back in time, so a finished range means the
                    // history is complete through the day before its start.
                    String completedThrough = window.start.minusDays(1L).toString();
                    OperatorDao store = ((LotwUploadManager) importer.lock).qsoDao;
                    String callsign = (String) account.key;
                    String key = LotwHistoryProgress.keyFor((String) account.client, callsign);
                    LotwHistoryProgress saved = new LotwHistoryProgress(callsign, key, completedThrough);
                    AdifLotwUtils.runInDatabase(store.database, false, true, connection -> {
                        store.slotQueries.upsert((DatabaseConnection) connection, saved);
                        return null;
                    });
                } catch (RuntimeException | LinkageError failure) {
                    // Without its checkpoint the import stops, so a later run repeats the range
                    // instead of skipping it.
                    importer.reportImportFailure(failure);
                    return;
                }
                importer.importLotwRanges(account, remaining, counts, 0);
                return;
            }
            case 7: {
                RadioOperatingController controller = (RadioOperatingController) first;
                String text = (String) second;
                String correlationId = (String) third;
                Consumer onSuccess = (Consumer) fourth;
                Consumer onFailure = (Consumer) fifth;
                // The owner is the log-store controller, as for the remote history batches: its
                // session host reaches the logbook and the bridge that posts the outcome.
                SessionHost sessionHost = (SessionHost) controller.third;
                MainActivityBridge app = sessionHost.binding.bridge;
                try {
                    QsoLogRepository repository = sessionHost.activity.logbookManager.database;
                    if (repository == null) {
                        throw new UnsupportedOperationException("ADIF import requires operator SQLite.");
                    }
                    WaterfallBuffer parsed = BelletoUtils.parseAdifLog(Clock.source.getAsLong(), text, correlationId);
                    // Records already in the logbook are counted as duplicates, the rest are ready.
                    QsoLoadResult partition = repository.partitionImports((ArrayList) parsed.rows);
                    // The records to add go in as they are (the report copies them from an ArrayList).
                    ReadinessReport preview = new ReadinessReport(parsed,
                            new ItemList(partition.duplicates, partition.imported));
                    app.post(() -> onSuccess.accept(preview));
                } catch (RuntimeException | LinkageError failure) {
                    String message = failure.getMessage();
                    String reason = message == null || message.trim().isEmpty()
                            ? failure.getClass().getSimpleName() : message.trim();
                    app.post(() -> onFailure.accept(reason));
                }
                return;
            }
            case 10: {
                // A failed recovery decode: the log result is still applied, tagged with the
                // failure text so that it is logged first.
                QsoCompletionController handler = (QsoCompletionController) first;
                handler.handleLogResult((String) second, (QsoEntry) third, (Range2) fourth, (SpotRecord) fifth);
                return;
            }
            case 11: {
                SettingsTaskRunner runner = (SettingsTaskRunner) first;
                Consumer uiConsumer = (Consumer) second;
                SettingsResult envelope = (SettingsResult) third;
                Consumer callback = (Consumer) fourth;
                String taskName = (String) fifth;
                // A runner closed meanwhile has no screen left to update, so the envelope goes to
                // the caller's own callback instead. The runner is released on every path, once
                // for this operation.
                try {
                    boolean closed;
                    synchronized (runner) {
                        closed = runner.closed;
                    }
                    Consumer target = !closed && uiConsumer != null ? uiConsumer : callback;
                    if (target != null) {
                        target.accept(envelope);
                    }
                } catch (RuntimeException | LinkageError failure) {
                    runner.reportFailure(taskName, failure, callback != null);
                } finally {
                    runner.release();
                }
                return;
            }
            case 8: {
                // The persistent QSO log finished loading (OperatorTaskRunnable kind 0): the QSO list
                // and panels are redrawn from the loaded log, and a pending-contact recovery notice
                // (already written to the log) is shown to the operator. Each pending contact goes
                // back to the QSO completion's pending log and its recovery write is started, as a
                // contact whose log write was left pending is (ResultHandler).
                MainActivityBridge bridge = ((SessionHost) ((RadioOperatingController) first).third).binding.bridge;
                String pendingMessage = (String) fifth;
                if (pendingMessage != null && !pendingMessage.isEmpty()) {
                    bridge.showStatus(pendingMessage);
                }
                JSONArray pending = (JSONArray) fourth;
                QsoCompletionController completion = bridge.activity.qsoCompletion;
                for (int i = 0; pending != null && i < pending.length(); i++) {
                    JSONObject row = pending.optJSONObject(i);
                    QsoRecord2 record = row == null ? null : QsoRecord2.fromJson(row.optJSONObject("entry"));
                    if (record != null) {
                        completion.startDecode(record, ((DecodeQueue) completion.logStore).persist(record,
                                CallDirection.parse(row.optString("origin", "")), row.optString("reason", "")));
                    }
                }
                bridge.refreshQsoList();
                bridge.refreshPanels();
                return;
            }
            default:
                throw new IllegalStateException("CheckTask kind " + kind + " has no action.");
        }
    }
}
