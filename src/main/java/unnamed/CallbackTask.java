package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.Toast;

import app.belleto.app.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Closures handed to executors, dialogs and the UI thread, told apart by kind:
 * <ul>
 *   <li>0: the location map's cleanup, run once when its dialog closes;</li>
 *   <li>1: the activation form's onSaved, once its start is handed on: the form goes away;</li>
 *   <li>2: the activation form's cancel, when it goes away: a start not yet run is dropped;</li>
 *   <li>3: the activation dialog's find-location lookup, off the UI thread: the saved locations
 *   near a GNSS fix, then shown on the location map;</li>
 *   <li>5: shares one exported file through a chooser;</li>
 *   <li>11: hands a manual QSO's commit result to its save dialog;</li>
 *   <li>14: continues a remote history import with its readiness report;</li>
 *   <li>15: snapshots the operator database for its export and hands the file on;</li>
 *   <li>17: imports the previewed ADIF records and hands the counts to the preview;</li>
 *   <li>16: runs a database restore step and reports its failure;</li>
 *   <li>20: validates and stores a QRZ XML login, then updates its dialog;</li>
 *   <li>25: applies a storage result after a failed activation lookup;</li>
 *   <li>26: hands a submitted log's stored outcome to its consumer;</li>
 *   <li>29: writes a committed QSO to the operator database and reports the write;</li>
 *   <li>5 (short form): hands an outcome to the consumer that waits for it;</li>
 *   <li>the import form: saves the imported QSOs one by one and counts them.</li>
 * </ul>
 */
public final class CallbackTask implements Runnable {
    /** Kind of the ADIF import form, which its callers build without a kind. */
    static final int KIND_IMPORT = -1;

    public final int kind;
    /** True for the (kind, first, second) form, whose kinds are counted apart from the long form. */
    public final boolean shortForm;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public CallbackTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.shortForm = false;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public CallbackTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.shortForm = true;
        this.first = first;
        this.second = second;
        this.third = null;
        this.fourth = null;
    }

    /** Import form: the repository, the records to save, and the two one-element counters. */
    public CallbackTask(QsoLogRepository database, List records, int[] importedCount, int[] skippedCount) {
        this(database, records, importedCount, skippedCount, KIND_IMPORT);
    }

    @Override
    public final void run() {
        if (shortForm) {
            runShort();
            return;
        }
        switch (kind) {
            case KIND_IMPORT: {
                QsoLogRepository database = (QsoLogRepository) first;
                int[] imported = (int[]) third;
                int[] skipped = (int[]) fourth;
                // saveQso refuses a record whose import identity is already stored, so a repeated
                // import counts those records as skipped instead of writing them twice.
                for (Object record : (List) second) {
                    if (database.saveQso((QsoRecord2) record, true)) {
                        imported[0]++;
                    } else {
                        skipped[0]++;
                    }
                }
                return;
            }
            case 0: {
                boolean[] completed = (boolean[]) first;
                int[] generation = (int[]) second;
                MapView map = (MapView) third;
                DispatchRunnable4 finish = (DispatchRunnable4) fourth;
                // Dismissing the dialog and pressing close both end here; only the first one counts.
                if (completed[0]) return;
                completed[0] = true;
                // Moving the generation on makes location lookups still in flight stale, so their
                // results are dropped instead of reaching a closed map.
                generation[0]++;
                map.release();
                if (finish != null) {
                    finish.run();
                }
                return;
            }
            case 1: {
                // The start went to the activation runner: the form (the dialog, or the inline
                // form) is taken down, and the caller's follow-up runs.
                ActivationDialogController2 owner = (ActivationDialogController2) first;
                Runnable onDone = (Runnable) fourth;
                owner.dismissDialogs();
                if (onDone != null) {
                    onDone.run();
                }
                return;
            }
            case 2: {
                // The form went away: its start flag is cleared, so a start still waiting (its
                // guard reads this flag) is dropped, and its search results no longer reach it
                // (only a POTA form has the reference logic); the GNSS hold it took when shown is
                // let go.
                ((AtomicBoolean) second).set(false);
                ((ActivationDialogController2) first).spotTracker.releaseGnss();
                ActivationLogic logic = (ActivationLogic) third;
                if (logic != null) {
                    logic.paused = true;
                }
                return;
            }
            case 3: {
                // The saved locations inside the bounds around the fix (the activation catalogs'
                // location index); the map shows them and looks up again as it is moved, and a
                // location picked there with one of its programs opens that program's start form.
                // The GNSS hold taken for the lookup is let go once it has answered.
                ActivationDialogController owner = (ActivationDialogController) first;
                ItemList programs = (ItemList) third;
                LatLon fix = (LatLon) fourth;
                CatalogLookupResult found = ((CatalogSession) owner.binding).resolver.lookup((GeoBounds) second,
                        programs, fix);
                ((MainActivityBridge) owner.sessionAlt.primary).post(() -> {
                    owner.sessionAlt.releaseGnss();
                    if (found.status != 1 || found.entries.isEmpty()) {
                        Toast.makeText(owner.activity, found.message.isEmpty()
                                ? owner.activity.getString(R.string.no_matching_cached_activation_locations)
                                : found.message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    ((ActivationLocationMap) owner.locationHandler).showMap(
                            owner.activity.getString(R.string.nearby_locations_title, "activation"), found.entries,
                            fix, 20.0, ((ActivityBinding) owner.sessionAlt.secondary).isNetworkAvailable(),
                            (location, program) -> owner.showWorkspace(program, location),
                            new MapContext(owner, programs, fix), null, true);
                });
                return;
            }
            case 5: {
                QsoLogStore logStore = (QsoLogStore) first;
                File file = (File) second;
                String mimeType = (String) third;
                String chooserTitle = (String) fourth;
                try {
                    Uri uri = logStore.toContentUri(file);
                    Intent share = new Intent(Intent.ACTION_SEND)
                            .setType(mimeType)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, file.getName())
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The clip data carries the read grant to whichever app the chooser starts.
                    share.setClipData(ClipData.newRawUri(file.getName(), uri));
                    ((Activity) logStore.base).startActivity(Intent.createChooser(share, chooserTitle));
                } catch (RuntimeException error) {
                    // The store logs the failure and posts the failure dialog task to the binding.
                    logStore.logFailure("Export share", chooserTitle, error);
                }
                return;
            }
            case 11: {
                // The commit result of a manual QSO reaches its save dialog on the UI thread.
                ((Consumer) fourth).accept(third);
                return;
            }
            case 14: {
                // A remote history batch that parsed and imported cleanly: the report and the
                // import outcome go to the callback that continues the import.
                ((ResultCallback2) third).onResult((ReadinessReport) fourth, (TxWindow) second);
                return;
            }
            case 15: {
                // The database export, on the logbook's worker: a verified copy of the operator
                // database, named after the operating session, goes to the export step; a failure
                // goes to the failure handler as its message.
                RadioOperatingController controller = (RadioOperatingController) first;
                SessionHost host = (SessionHost) controller.third;
                try {
                    File snapshot = host.activity.logbookManager.database.backupPair(((Activation) second).label(),
                            host.binding.timestampFor(Clock.source.getAsLong()));
                    ((Consumer) third).accept(snapshot);
                } catch (RuntimeException | LinkageError error) {
                    ((Consumer) fourth).accept(DatabaseTransfer.messageOrName(error));
                }
                return;
            }
            case 17: {
                // The ADIF import the preview's Import button started, on the logbook's worker:
                // the counts go back through the import's follow-up (TaskRunnable4's default kind)
                // to the preview on the UI thread, and a failure to its failure listener.
                RadioOperatingController controller = (RadioOperatingController) first;
                SessionHost host = (SessionHost) controller.third;
                Consumer onFailure = (Consumer) fourth;
                try {
                    long now = Clock.source.getAsLong();
                    TxWindow imported = host.activity.logbookManager.importAdif((ReadinessReport) second,
                            host.binding.timestampFor(now), now);
                    if (imported == null) {
                        throw new IllegalStateException("A previewed QSO no longer meets the minimum log contract.");
                    }
                    host.binding.bridge.postUi(new TaskRunnable4(controller, imported, third, 29));
                } catch (RuntimeException | LinkageError error) {
                    host.binding.bridge.postUi(() -> onFailure.accept(error));
                }
                return;
            }
            case 16: {
                // The database restore, on the log store's queue: the restore step is a suspending
                // block, run here to its end. A failure reaches the restore's failure handler on
                // the UI thread as its message, which closes the progress dialog and drops the
                // copied backup.
                RadioOperatingController controller = (RadioOperatingController) first;
                Consumer failureHandler = (Consumer) fourth;
                try {
                    BundleFactory.runBlockingOnce((BinaryFunction) third);
                } catch (RuntimeException | LinkageError error) {
                    String message = DatabaseTransfer.messageOrName(error);
                    ((SessionHost) controller.third).binding.bridge.postUi(() -> failureHandler.accept(message));
                }
                return;
            }
            case 20: {
                LogbookView view = (LogbookView) first;
                String username = (String) second;
                String password = (String) third;
                Object token = fourth;
                // The login is tried before anything is stored; a failed login keeps the saved
                // credentials as they were.
                String failure = null;
                try {
                    ((LogbookRepository) view.owner).storeQrzCredentials(username, password);
                } catch (Exception | LinkageError error) {
                    String message = error.getMessage();
                    failure = message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message.trim();
                }
                String outcome = failure;
                ((Activity) view.host).runOnUiThread(() -> {
                    // A dialog built again meanwhile has a new summary token; its views are left alone.
                    if (view.summary != token) {
                        return;
                    }
                    Button validate = (Button) view.pendingRefresh;
                    validate.setEnabled(true);
                    validate.setText(R.string.qrz_validate_save);
                    if (outcome == null) {
                        view.refreshCredentialStatus();
                    } else {
                        view.setStatus(view.theme.orange, "QRZ login was not saved: " + outcome);
                    }
                });
                return;
            }
            case 25: {
                // A failed activation lookup still applies the storage result; the failure text
                // is logged first as its tag.
                QsoCompletionController handler = (QsoCompletionController) first;
                handler.handleStorageResult((String) second, (TaggedMessage) third, (QsoRecord2) fourth);
                return;
            }
            case 26: {
                // The stored outcome of a submitted log reaches the consumer that waits for it.
                ((Consumer) fourth).accept(second);
                return;
            }
            case 29: {
                // A committed QSO on the database queue: the row goes in first, and the caller
                // reads the outcome from the one-element array once the task has run. The radio
                // history of the QSO (fourth) is written by the caller under the record id
                // reported here.
                QsoLogRepository database = (QsoLogRepository) first;
                QsoWriteResult written = database.insertQso((QsoRecord2) second);
                ((WriteResult[]) third)[0] = new WriteResult(written.status, written.record);
                return;
            }
            default:
                throw new IllegalStateException("CallbackTask kind " + kind + " has no action.");
        }
    }

    private void runShort() {
        switch (kind) {
            case 5:
                // The settings save outcome reaches its waiting consumer on the executor.
                ((Consumer) first).accept(second);
                return;
            default:
                throw new IllegalStateException("CallbackTask short kind " + kind + " has no action.");
        }
    }
}
