/*
 * Coordinates the operator's QSO logbook across an SQLite-backed repository and a file-based
 * fallback store, and keeps an in-memory, read-only view of the log that it hands to an
 * ActivityLog listener. Most write and read methods take the repository's monitor, submit a task
 * to its activity service, then release the lock and rebuild or patch the log view and push the
 * new entries to the listener. When the repository field is null, QSO writes, backups and activity
 * saves go to LogbookStore and its JSONL backup folder instead. loadSessionSnapshot migrates
 * legacy files and publishes the first view. shutdown closes the worker and waits for it before
 * marking the manager closed.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an AutoCloseable, close only delegates to shutdown with no callback, so try-with-resources
 * gets the same worker wait and closed flag.
 */
public final class LogbookManager implements AutoCloseable {
    /**
     * Supplies the executor used by runInBackground and saveActivity, the fallback log files and
     * the JSONL backup cache; shutdown waits on its closedLatch.
     */
    public final LogbookStore logbookWorker;
    public final File filesDir;
    public final File logDir;
    public final LogForwarder logger;
    public final ActivityLog logListener;
    public final QsoLogRepository database;
    public final String activationFileName;
    public final AppLogger snapshotWriter;
    /**
     * Set under stateLock by shutdown. A later shutdown still closes and awaits the worker but
     * skips the callback.
     */
    public boolean closed;
    public final ReferenceFile cache;
    /**
     * Each update assigns a new OrderedListState rather than editing the current one.
     * publishSnapshot builds one from unmodifiable copies, and refreshLogView swaps in a patched
     * one, so a reader of this volatile field sees one whole state.
     */
    public volatile OrderedListState logView;
    /**
     * Starts true so the first refreshLogView does a full reload. It is set true again whenever
     * reloadLogView fails, and only publishSnapshot clears it.
     */
    public volatile boolean logViewStale;
    /**
     * Guards patching of logView in refreshLogView and the closed flag in shutdown. It is separate
     * from the repository's own monitor, which the data methods lock.
     */
    public final Object stateLock;

    public LogbookManager(
            Context context,
            SharedPreferences sharedPreferences,
            File filesDir,
            File logDir,
            ActivityLog logListener,
            LogForwarder logger
    ) {
        this.cache = new ReferenceFile(29);
        this.logView = OrderedListState.EMPTY;
        this.logViewStale = true;
        this.stateLock = new Object();
        // Both are required. On either null the error is logged and the constructor throws before
        // any of the final fields below are assigned.
        if (filesDir == null || logListener == null) {
            Log2.error("Files directory and QSO log are required.");
            throw null;
        }
        this.filesDir = filesDir;
        this.logDir = logDir;
        // writeSessionFile checks this name and writes it under the backup cache's container.
        // loadSessionSnapshot reads the file of this name in filesDir for pending-QSO migration.
        this.activationFileName = "belleto-current-activation.json";
        this.logger = logger;
        this.snapshotWriter = new AppLogger(
                new AndroidEnvProbe(context, 1),
                new ActivityCloseoutConsumer(this, 0)
        );
        this.logListener = logListener;
        this.database = new QsoLogRepository(
                context,
                filesDir,
                logDir,
                sharedPreferences,
                new ActionConsumer3(9, logger)
        );
        this.logbookWorker = new LogbookStore(filesDir, logDir);
    }

    /** The same text as describeError, under the name the session code uses. */
    public static String describe(Throwable error) {
        return describeError(error);
    }

    public static String describeError(Throwable error) {
        // A null or whitespace-only message falls back to the class name, e.g. a
        // NullPointerException with no message yields "NullPointerException".
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName()
                : message;
    }

    public void deleteQso(Descriptor descriptor) {
        if (database == null) {
            return;
        }
        // Repository work here runs inside the repository's monitor, so the journal removal and
        // the delete submission do not interleave with other locked methods of this class.
        synchronized (database) {
            // A null descriptor or one without a record is a no-op, checked only after the lock is
            // taken.
            if (descriptor == null || descriptor.record == null) {
                return;
            }
            String recordId = descriptor.record.recordId;
            // The pending legacy-journal entry is removed first, then the delete is submitted for
            // the same record id.
            database.legacyJournal.removePendingEntry(recordId);
            database.activityService.submit(
                    new StoreTask(6, new CallableTask(4, database, recordId))
            );
        }
    }

    public void updateQso(QsoRecord2 entry, ActivityLog session) {
        if (this.database == null) {
            return;
        }
        synchronized (database) {
            // Only a row that findById returns is rewritten. A null entry or an unknown id is
            // ignored silently, so this method never inserts.
            if (entry != null && database.qsoDao.findById(entry.recordId) != null) {
                database.writeRecord(entry, entry.recordId, session);
            }
        }
    }

    public void runInBackground(Runnable action) {
        // Runs the action on logbookWorker's executor, the same one saveActivity queues to.
        this.logbookWorker.executor.execute(action);
    }

    public TxWindow importAdif(ReadinessReport result, String timestamp,
            long migrationDeadlineElapsedMs) {
        // Without the repository there is no import path, so the call fails immediately.
        if (this.database == null) throw new UnsupportedOperationException("ADIF import requires operator SQLite.");
        // Every previewed QSO is validated again against the migration deadline. The first one
        // with errors aborts the import through Log3.failWithPrefix, with its errors joined by ";
        // ", before anything is backed up or written.
        for (QsoRecord2 adifQso : (List<QsoRecord2>) result.warnings) {
            List<String> preValidationErrors = OperatorUtils.validationErrors(adifQso, migrationDeadlineElapsedMs);
            if (preValidationErrors.isEmpty()) {
                continue;
            }
            Log3.failWithPrefix(String.join("; ", preValidationErrors), "Previewed QSO no longer meets the minimum log contract: ");
            return null;
        }
        // partitionImports decides which rows count as imported. With none, no backup is taken and
        // the result reports zero imported and the whole preview size in the third slot.
        QsoLoadResult migration = database.partitionImports(result.warnings);
        if (((List<?>) migration.imported).isEmpty()) return new TxWindow(0, result.receivedCount, result.warnings.size(), result.retryCount, result.sentCount, null);
        // The backup is made before the write and is returned in the result.
        File backup = database.backupPair("pre-adif-import", timestamp);
        IndexPair imported;
        synchronized (database) {
            List<QsoRecord2> candidates = result.warnings;
            if (candidates != null && !candidates.isEmpty()) {
                // The submitted task writes its counts into these one-element arrays, which are
                // read back after submit.
                int[] importedCount = {0};
                int[] skippedCount = {0};
                database.activityService.submit(
                        new StoreTask(7, new CallbackTask(database, candidates, importedCount, skippedCount))
                );
                imported = new IndexPair(importedCount[0], skippedCount[0]);
            } else {
                imported = new IndexPair(0, 0);
            }
        }
        // The listener receives the rows chosen by partitionImports, added under the listener's
        // own monitor.
        synchronized (logListener) {
            for (QsoRecord2 qso : (List<QsoRecord2>) migration.imported) logListener.add(qso);
        }
        // A null from reloadLogView means the reload failed and was already logged and marked
        // stale, so the listener is not refreshed with it.
        List<QsoRecord2> entries = reloadLogView("ADIF import");
        if (entries != null) logListener.refresh(entries);
        // Pairs the task's imported and skipped counts with the preview's received, retry and sent
        // counts and the pre-import backup file.
        return new TxWindow(imported.first, result.receivedCount, imported.second, result.retryCount, result.sentCount, backup);
    }

    public Outcome restoreFromBackup() throws IOException {
        // This first check only picks the path. The file is looked up again inside the lock, and
        // only that second lookup is restored.
        File current = database.newestBackupFile();
        if (current != null && current.isFile()) {
            int migrated; synchronized (database) {
                File operatorDatabase = database.newestBackupFile();
                if (operatorDatabase != null && operatorDatabase.isFile()) {
                    // The backup and its migration are checked before anything is submitted.
                    QsoLogRepository.verifyBackup(operatorDatabase);
                    ActivityStateHolder source = QsoLogRepository.readBackup(operatorDatabase);
                    QsoLogRepository.verifyMigration(source);
                    // Rows are counted before and after the restore task. For example, 120 before
                    // and 150 after gives 30 migrated. A smaller count after is clamped to 0 by
                    // Math.max.
                    int before = (Integer) DatabaseExecutor.run(database.qsoDao.db, true, false, new ReadOperatorQueries(19));
                    database.activityService.submit(new StoreTask(7, new RadioTask(27, database, source)));
                    migrated = Math.max(0, ((Integer) DatabaseExecutor.run(database.qsoDao.db, true, false, new ReadOperatorQueries(19))).intValue() - before);
                } else {
                    migrated = 0;
                }
            }
            List<QsoRecord2> entries = reloadLogView("operator database restore");
            if (entries != null) logListener.refresh(entries);
            // The message names the file found before the lock. For example, 1 gives "1 QSO" and 3
            // gives "3 QSOs".
            return new Outcome(migrated, "Imported " + migrated + " QSO" + (migrated == 1 ? "" : "s") + " from:\n" + current.getAbsolutePath(), (short) 0);
        }
        // This JSONL path runs only when no operator database backup file was found.
        int imported; synchronized (database) {
            File pendingBackups = (File) database.jsonlBackups.dir;
            File newestBackup = null;
            File[] jsonlBackups = pendingBackups.listFiles(new AppFileFilter(1));
            if (jsonlBackups != null && jsonlBackups.length != 0) {
                // The first file after sorting with LogFileNames.SORT_COMPARATOR is taken as the
                // newest. A null listing or an empty folder leaves imported at 0.
                Arrays.sort(jsonlBackups, LogFileNames.SORT_COMPARATOR);
                newestBackup = jsonlBackups[0];
            }
            if (newestBackup != null && newestBackup.isFile()) {
                ArrayList<?> rows = new QsoLogStore(newestBackup.getParentFile(), newestBackup.getName()).readBackup(newestBackup);
                int[] importedCount = {0};
                database.activityService.submit(new StoreTask(7, new BatchTask(database, rows, importedCount, 24)));
                imported = importedCount[0];
            } else {
                imported = 0;
            }
        }
        List<QsoRecord2> entries = reloadLogView("JSONL backup restore");
        if (entries != null) logListener.refresh(entries);
        // Zero imported yields the "Import skipped" text, so callers always get a message.
        return new Outcome(
                imported,
                imported == 0
                        ? "Import skipped: no operator database or JSONL backup found."
                        : "Imported " + imported + " QSO" + (imported == 1 ? "" : "s") + " from the latest JSONL backup.",
                (short) 0
        );
    }

    /**
     * SneakyThrows lets the checked IOException below leave this method even though it is not
     * declared.
     */
    @SneakyThrows
    public IndexPair loadSessionSnapshot() {
        // Excess backups are pruned before any migration starts.
        pruneBackups();
        int migratedCount;
        ActivityStateHolderResult snapshot;
        int skippedRows;
        synchronized (database) {
            // The integrity check comes first, so a failing database stops startup before the
            // legacy log is read or archived.
            if (!this.database.isDatabaseIntact()) {
                throw new IOException("Operator database failed integrity verification; source retained.");
            }
            if (database.legacyLogFile.isFile()) {
                QsoLogStore importer = new QsoLogStore(
                        database.legacyLogFile.getParentFile(),
                        database.legacyLogFile.getName()
                );
                IndexedItems migration = importer.readSavedEntries();
                // Per these assignments, start holds skipped rows and end holds the migrated
                // count.
                skippedRows = migration.start;
                migratedCount = migration.end;
                if (!migration.items.isEmpty()) {
                    // Parsed items are submitted, then checked against the repository. The legacy
                    // file is archived here only when migratedCount is 0.
                    database.activityService.submit(new StoreTask(7, new RadioTask(25, database, migration)));
                    database.verifyLegacyMigration(migration.items);
                    if (migratedCount == 0) {
                        database.archiveLegacyLog();
                    }
                } else if (database.legacyLogFile.length() == 0L) {
                    // When no items were read, the file is archived only if it has zero bytes, so
                    // a non-empty file yielding no rows stays in place.
                    database.archiveLegacyLog();
                }
            } else {
                skippedRows = 0;
                migratedCount = 0;
            }
            // Timelines are recovered on every start, and the snapshot is taken while the lock is
            // still held.
            database.recoverTimelines();
            snapshot = database.snapshot();
        }
        // Pending QSOs from the activation file are migrated outside the lock. Its failures are
        // logged, never thrown, so the snapshot is still published.
        verifyPendingMigrationOrLog(new File(this.filesDir, this.activationFileName));
        List<QsoRecord2> entries = publishSnapshot(snapshot);
        logListener.refresh(entries);
        // Returns a mutable copy of the published entries with the skipped and migrated counts.
        return new IndexPair(
                new ArrayList<>(entries),
                skippedRows,
                migratedCount
        );
    }
    /**
     * A read failure leaves the source in place and stops. A migration failure, including a
     * LinkageError, is logged and swallowed. Only a positive imported count is logged.
     */
    private void verifyPendingMigrationOrLog(File pendingLegacyFile) {
        JSONArray legacyRows;
        try {
            legacyRows = ReferenceFile.readPendingLogs(pendingLegacyFile);
        } catch (IOException sourceFailure) {
            this.logger.log("Legacy pending-QSO migration retained its source: " + sourceFailure.getMessage());
            return;
        }
        try {
            int imported = this.database.migrateLegacyQsos(legacyRows);
            if (imported > 0) {
                this.logger.log("Migrated legacy pending QSO records to SQLite: " + imported);
            }
        } catch (Exception | LinkageError migrationFailure) {
            this.logger.log("Legacy pending-QSO records retained in session snapshot: " + migrationFailure.getMessage());
        }
    }

    public AppLogger loadQsoRange(long windowStartMs) {
        // Without the repository an empty AppLogger is returned; otherwise the range query runs
        // under the lock.
        if (this.database == null) {
            return new AppLogger();
        }
        synchronized (database) {
            return database.rangeQueries.queryInBounds(windowStartMs);
        }
    }

    public EventList loadEvents(long windowStartMs) {
        // Without the repository a fresh EventList is returned instead of querying.
        if (this.database == null) {
            return new EventList(6);
        }
        synchronized (database) {
            return database.eventQueries.loadSince(windowStartMs);
        }
    }

    public boolean updateEvent(long correctionId, String timestampKey, String newContact) {
        // Returns false for a missing repository, a null or empty key, an unknown timeline, or any
        // failure, which is reported through the repository.
        if (this.database == null) {
            return false;
        }
        synchronized (database) {
            if (timestampKey == null || timestampKey.isEmpty()) {
                return false;
            }
            try {
                TimelineRecord currentTimeline = database.qsoDao.findTimeline(timestampKey);
                if (currentTimeline == null) return false;
                TimelineRecord updated = AppStorage.appendContextEvent(currentTimeline, correctionId, newContact);
                // True when appendContextEvent returned the same instance, so nothing needed
                // writing, or when exactly one row was updated. Any other update count gives
                // false.
                return updated == currentTimeline || database.qsoDao.updateTimeline(updated) == 1;
            } catch (Exception | LinkageError failure) { database.reportError("event update", failure); return false; }
        }
    }

    /**
     * Follows a QSO just logged up in its timeline: the timeline that the operating snapshot
     * holds for it is created, or merged into the one stored for the same transaction. A QSO the
     * snapshot does not hold changes nothing.
     */
    public void followUpTimeline(QsoRecord2 record, ActivityLog state) {
        // record is checked for null before its id is read, and an empty id is a no-op.
        if (this.database == null || record == null || record.recordId.isEmpty()) {
            return;
        }
        synchronized (database) {
            database.writeRecord(record, record.recordId, state);
        }
    }

    /** The activation's saved spot states (SpotState rows), by activity session id. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List searchQsos(String query) {
        if (this.database == null) {
            return Collections.emptyList();
        }
        synchronized (database) {
            // A null query is treated as blank, and surrounding spaces are removed, so "  K1ABC "
            // searches "K1ABC". A blank query returns an empty list without touching the database.
            String normalized = query == null ? "" : query.trim();
            if (normalized.isEmpty()) {
                return Collections.emptyList();
            }
            Collection found = (List) DatabaseExecutor.run(database.qsoDao.db, true, false, new DaoQueryTask(4, normalized));
            ArrayList matches = new ArrayList<>(found.size());
            for (Object match : found) {
                // A null row makes requireNonNull throw, so the returned list never holds null.
                Objects.requireNonNull(match);
                matches.add(match);
            }
            // The caller gets an unmodifiable copy, not the query's own collection.
            return Collections.unmodifiableList(matches);
        }
    }

    public void saveActivity(Activation activation) {
        // A null or inactive activation is skipped.
        if (activation == null || !activation.isActive()) {
            return;
        }
        QsoLogRepository sqliteStore = this.database;
        LogbookStore activityWorker = this.logbookWorker;
        // With the repository, the write goes to a SwitchTask on the worker. A queueing failure is
        // logged, not thrown, and the JSON fallback below is not used.
        if (sqliteStore != null) {
            try {
                activityWorker.executor.execute(new SwitchTask(21, this, activation));
            } catch (RuntimeException | LinkageError failure) {
                logError("Activity database write could not be queued: " + describeError(failure));
            }
            return;
        }
        // The metadata JSON is built on the calling thread, so the queued task receives a finished
        // string.
        final String metadataJson;
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("schema", 3);
            metadata.put("id", activation.id);
            metadata.put("kind", activation.kind.name());
            metadata.put("programId", activation.program.id);
            metadata.put(
                    "activationReferences",
                    new JSONArray(
                            OperatorUtils.toJsonList(activation.references)
                    )
            );
            metadata.put("reference", activation.reference);
            metadata.put("startedAtMillis", activation.startedAtMillis);
            metadata.put("endedAtMillis", activation.endedAtMillis);
            // "active" is taken from isOngoing, which is separate from the isActive check at the
            // top.
            metadata.put("active", activation.isOngoing());
            metadata.put("includePotaReferenceInComment", activation.includePotaReferenceInComment);
            metadataJson = metadata.toString();
        } catch (Exception failure) {
            logError("Activity metadata snapshot failed: " + describeError(failure));
            return;
        }
        try {
            activityWorker.executor.execute(new TaskRunnable4(this, activation, metadataJson, 26));
        } catch (RuntimeException | LinkageError failure) {
            logError("Activity metadata write could not be queued: " + describeError(failure));
        }
    }

    public void storeRecord(ProgramLink record) {
        if (this.database == null) {
            return;
        }
        synchronized (database) {
            // Only submits the record under the lock; the log view is not reloaded.
            database.activityService.submit(new StoreTask(7, new RadioTask(28, database, record)));
        }
    }

    public void recordSyncState(SpotState task) {
        if (this.database == null) {
            return;
        }
        synchronized (database) {
            database.activityService.submit(
                    new StoreTask(7, new RadioTask(23, database, task))
            );
        }
    }

    public int reconcileHistory(String timestamp) {
        if (this.database == null) {
            return 0;
        }
        // repaired is the number of mirrored pairs found, set when their repair is submitted.
        int repaired = 0;
        synchronized (database) {
            ArrayList<?> pairs = database.findMirroredPairs();
            if (!pairs.isEmpty()) {
                // A backup is taken only when there is something to repair.
                database.backupPair("pre-history-reconcile", timestamp);
                database.activityService.submit(
                        new StoreTask(7, new RadioTask(26, database, pairs))
                );
                repaired = pairs.size();
            }
        }
        // The view is reloaded outside the lock and only when at least one pair was repaired.
        if (repaired > 0) {
            final List<QsoRecord2> refreshed =
                    reloadLogView("historical QSO reconciliation");
            if (refreshed != null) {
                logListener.refresh(refreshed);
            }
        }
        return repaired;
    }

    public void restoreDatabase(File backup, String timestamp) throws IOException {
        // Without the repository, Log3.fail is called and nothing is restored.
        if (this.database == null) {
            Log3.fail(
                    "The operator database is unavailable for full restore."
            );
            return;
        }
        synchronized (database) {
            // The backup is validated before the rollback copy is made or anything is written.
            AppStorage.validateBackup(backup);
            // The current database is saved first, so it can be put back if the restore fails.
            File rollback = database.backupPair(
                    "pre-full-restore",
                    timestamp
            );
            DatabaseHandle writable = database.activityService
                    .openHelper()
                    .writable();
            try {
                AppStorage.restoreBackup(writable, backup);
                // An integrity failure is raised as IOException, so it takes the same rollback
                // path as a failed copy.
                if (!database.isDatabaseIntact()) {
                    throw new IOException("Restored database failed integrity verification.");
                }
            } catch (IOException primaryFailure) {
                // Only an IOException triggers the rollback. If the rollback also fails, that
                // failure is attached as suppressed and the original failure is still thrown.
                try {
                    AppStorage.restoreBackup(writable, rollback);
                } catch (IOException rollbackFailure) {
                    primaryFailure.addSuppressed(rollbackFailure);
                }
                throw primaryFailure;
            }
        }
    }

    public List<QsoRecord2> refreshLogView(WriteResult action, String operation) {
        // A stale view is rebuilt in full without taking stateLock.
        if (this.logViewStale) {
            return reloadLogView(operation);
        }
        boolean succeeded = action.isSuccess();
        synchronized (stateLock) {
            OrderedListState view = this.logView;
            // A failed write leaves the view unchanged and returns its current items.
            if (!succeeded) {
                return view.primaryItems;
            }
            try {
                // The committed row is loaded by id and patched into the view. A null from
                // withItem means no patch was made, and the method falls through to a full reload
                // after stateLock is released.
                QsoRecord2 committed = this.database.loadCommitted(action.qso.recordId).qso;
                OrderedListState patched = view.withItem(committed);
                if (patched != null) {
                    this.logView = patched;
                    return patched.primaryItems;
                }
            } catch (RuntimeException | LinkageError failure) {
                // A patch failure is logged, then the full reload below still runs.
                logError(operation + " committed, but targeted log refresh failed: " + describeError(failure));
            }
        }
        return reloadLogView(operation);
    }

    public List<QsoRecord2> reloadLogView(String operation) {
        try {
            // The null check sits inside the try, so snapshot failures are caught together with
            // reload failures.
            if (this.database == null) {
                return Collections.emptyList();
            }
            return publishSnapshot(database.snapshot());
        } catch (RuntimeException | LinkageError failure) {
            // Marking the view stale makes the next refreshLogView reload in full. The null return
            // tells callers not to refresh the listener.
            this.logViewStale = true;
            logError(operation + " committed, but its log view could not refresh: " + describeError(failure));
            return null;
        }
    }

    public List<QsoRecord2> publishSnapshot(ActivityStateHolderResult snapshot) {
        // LinkedHashMap keeps the snapshot's session order.
        Map<String, List<?>> activationContacts = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) snapshot.qsosBySession).entrySet()) {
            activationContacts.put(
                    (String) entry.getKey(),
                    Collections.unmodifiableList(new ArrayList<>((Collection<?>) entry.getValue()))
            );
        }
        // Each collection is copied and then wrapped, so later changes to the snapshot's own
        // collections do not reach the published view.
        List<QsoRecord2> primaryItems = Collections.unmodifiableList(new ArrayList<>(snapshot.records));
        this.logView = new OrderedListState(
                primaryItems,
                Collections.unmodifiableList(new ArrayList<>(snapshot.queued)),
                Collections.unmodifiableList(new ArrayList<>(snapshot.sent)),
                Collections.unmodifiableList(new ArrayList<>(snapshot.activations)),
                Collections.unmodifiableMap(activationContacts)
        );
        // Cleared only after the new view is assigned.
        this.logViewStale = false;
        return primaryItems;
    }

    public QsoDiagnostics readQso(
            QsoRecord2 row
    ) {
        if (this.database == null) {
            return null;
        }
        synchronized (database) {
            // A null row or empty id returns null, checked under the lock.
            if (row == null || row.recordId.isEmpty()) {
                return null;
            }
            try {
                QsoDiagnostics timelineDetail =
                        AppStorage.buildTimelineView(
                                row,
                                database.qsoDao.timelineFor(
                                        row.recordId
                                )
                        );
                List<String> contactIds = ContactQueries.collectExternalContacts(database.qsoDao, row.recordId);
                // If there is no stored timeline but the row has external contacts and the
                // SyncQueryTask count is above zero, a plain snapshot of the row is used instead.
                if (timelineDetail == null && !contactIds.isEmpty()
                        && ((Integer) DatabaseExecutor.run(database.qsoDao.db, true, false,
                                new SyncQueryTask(10, row.recordId))).intValue() > 0) {
                    timelineDetail = QsoDiagnostics.snapshot(row);
                }
                // Without timeline detail the result is null. Otherwise the detail is returned
                // with its contact ids, or with an empty list in their place.
                return timelineDetail == null
                        ? null
                        : new QsoDiagnostics(
                                timelineDetail,
                                contactIds == null
                                        ? Collections.emptyList()
                                        : contactIds
                        );
            } catch (Exception | LinkageError failure) {
                // Any failure is reported through the repository as a "read" error, and null is
                // returned.
                database.reportError("read", failure);
                return null;
            }
        }
    }

    public WriteResult appendQso(QsoRecord2 entry) {
        if (this.database != null) {
            WriteResult action;
            synchronized (database) {
                // The CommandRunner writes its WriteResult into this one-element array, which is
                // read back after submit.
                WriteResult[] actionRef = new WriteResult[1];
                database.activityService.submit(
                        new StoreTask(6, new CommandRunner(this.database, actionRef, entry, 3))
                );
                action = actionRef[0];
            }
            WriteResult publishedAction = action;
            // If the view could not be reloaded (null) and the write is not durable, a new
            // WriteResult is returned with the same code, record and note and true as its last
            // argument. Otherwise the result is returned as is.
            if (refreshLogView(action, "QSO append") == null && !action.durable) {
                return new WriteResult(publishedAction.resultCode, publishedAction.qso, publishedAction.note, true);
            }
            return action;
        }
        // Without the repository, the entry is written synchronously through the worker's fallback
        // store.
        LogbookStore worker = this.logbookWorker;
        // Status 1 when the fallback store accepted the QSO, 2 otherwise.
        int status = !((Boolean) worker.runSync(new CallableTask(2, worker, entry))).booleanValue() ? 2 : 1;
        return new WriteResult(status, entry);
    }

    @Override
    public void close() {
        shutdown(null);
    }

    public void migrateLegacyArtifacts() {
        // One tally collects outcomes from every migration pass below.
        ArtifactTally artifactOutcomes = new ArtifactTally();
        ActionDispatcher jsonlReporter = new ActionDispatcher(
                4,
                this.logger
        );
        JsonlBackupStore backupCache = this.logbookWorker.backupCache;
        // Three passes move legacy files from the backup cache's context to its container under
        // "backups": QSO logs, activity logs, then session JSON, each matched by prefix and
        // extension.
        AppStorage.migrateLegacyArtifacts(
                (File) backupCache.context,
                (File) backupCache.container,
                "backups",
                "belleto-qso-log-",
                ".jsonl",
                jsonlReporter,
                artifactOutcomes
        );
        AppStorage.migrateLegacyArtifacts(
                (File) backupCache.context,
                (File) backupCache.container,
                "backups",
                "belleto-activity-",
                ".jsonl",
                jsonlReporter,
                artifactOutcomes
        );
        AppStorage.migrateLegacyArtifacts(
                (File) backupCache.context,
                (File) backupCache.container,
                "backups",
                "belleto-session-",
                ".json",
                jsonlReporter,
                artifactOutcomes
        );
        // Database copies in the external backups folder are quarantined after those passes, using
        // the same reporter.
        quarantineLegacyArtifact(backupCache, jsonlReporter);

        ActionDispatcher adifReporter = new ActionDispatcher(
                4,
                this.logger
        );
        // The empty prefix makes this pass match any .adif file, moved from logDir to filesDir
        // under "logs".
        AppStorage.migrateLegacyArtifacts(
                this.logDir,
                this.filesDir,
                "logs",
                "",
                ".adif",
                adifReporter,
                artifactOutcomes
        );

        ActionDispatcher diagnosticsReporter =
                new ActionDispatcher(
                        4,
                        this.logger
                );
        // Diagnostics archives take the same route as ADIF files, under "diagnostics".
        AppStorage.migrateLegacyArtifacts(
                this.logDir,
                this.filesDir,
                "diagnostics",
                "belleto-diagnostics-",
                ".zip",
                diagnosticsReporter,
                artifactOutcomes
        );
    }

    private static void quarantineLegacyArtifact(
            JsonlBackupStore backupCache,
            ActionDispatcher reporter
    ) {
        File externalRoot = (File) backupCache.context;
        File privateRoot = (File) backupCache.container;
        // Nothing is done when either root is null or both are the same folder.
        if (externalRoot == null || privateRoot == null || externalRoot.equals(privateRoot)) return;
        File externalBackups = new File(externalRoot, "backups");
        if (!externalBackups.isDirectory()) return;
        File quarantine = new File(new File(privateRoot, "legacy-quarantine"), "backups");
        // The quarantine folder is created on demand. If it cannot be created, that is reported
        // and nothing is copied.
        if (!quarantine.exists() && !quarantine.mkdirs()) {
            reporter.report("Could not create private backups quarantine directory.");
            return;
        }
        // The quarantine holds at most 8 files and 128 MiB; an unreadable listing counts as full.
        File[] existing = quarantine.listFiles(new FileOnlyFilter());
        // preservedCount counts files and quarantinedBytes counts bytes, both seeded from what is
        // already quarantined.
        long preservedCount = 0L;
        long quarantinedBytes = 0L;
        if (existing == null) {
            preservedCount = 8L;
            quarantinedBytes = 134217728L;
        } else {
            for (File entry : existing) {
                long length = entry.length();
                ++preservedCount;
                // The byte tally saturates at the cap. For example, files of 100 MiB and 40 MiB
                // give 100 MiB, then jump to 128 MiB. Zero-length files raise the count but add no
                // bytes.
                if (length > 0L && quarantinedBytes <= 134217728L - length) {
                    quarantinedBytes += length;
                } else if (length > 0L) {
                    quarantinedBytes = 134217728L;
                }
            }
        }
        int inspected = 0;
        // Entries are streamed from the folder instead of listed all at once.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(externalBackups.toPath())) {
            for (Path candidatePath : stream) {
                // Every entry counts toward the limit, matching or not, so the 257th entry stops
                // the scan.
                if (++inspected > 256) {
                    reporter.report("Legacy quarantine candidate limit reached; surplus external artifacts were retained.");
                    break;
                }
                String name = candidatePath.getFileName().toString();
                // Only regular files named belleto-operator-data-*.db are considered.
                // NOFOLLOW_LINKS keeps a symbolic link from counting as a regular file.
                if (!name.startsWith("belleto-operator-data-") || !name.endsWith(".db")
                        || !Files.isRegularFile(candidatePath, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                File candidate = candidatePath.toFile();
                long fileLength = candidate.length();
                // Each file must be at most 64 MiB, fewer than 8 files may already be held, and
                // the total must stay within 128 MiB. For example, with 100 MiB held, a 30 MiB
                // file fails because 100 is more than 128 - 30 = 98.
                if (fileLength < 0L || fileLength > 67108864L
                        || preservedCount >= 8L
                        || quarantinedBytes > 134217728L - fileLength) {
                    reporter.report("Untrusted legacy artifact exceeded quarantine limits; source retained: "
                            + candidate.getAbsolutePath());
                    continue;
                }
                try {
                    // A file already in quarantine is reported and leaves the tallies unchanged.
                    if (!AppStorage.isAlreadyCopied(candidate, quarantine)) {
                        File destination = AppStorage.uniqueFile(quarantine, candidate.getName());
                        // The source is only copied, never removed. The tallies grow only after
                        // the copy returns.
                        AppStorage.copyFileVerified(candidate, destination);
                        preservedCount += 1L;
                        quarantinedBytes += fileLength;
                        reporter.report("Untrusted legacy artifact quarantined; source retained: "
                                + candidate.getAbsolutePath());
                    } else {
                        reporter.report("Untrusted legacy artifact remains quarantined; source retained: "
                                + candidate.getAbsolutePath());
                    }
                } catch (IOException failure) {
                    // A copy failure is reported, and the scan goes on to the next entry.
                    reporter.report("Legacy artifact quarantine failed for "
                            + candidate.getAbsolutePath() + ": " + failure.getMessage());
                }
            }
        } catch (IOException | RuntimeException failure) {
            // A failure to open or walk the folder is reported, not thrown.
            reporter.report("Could not inspect legacy quarantine sources: " + failure.getMessage());
        }
    }

    public void pruneBackups() {
        // The returned list holds backups that could not be pruned. Each is logged, and nothing is
        // thrown.
        ArrayList<?> failures = this.logbookWorker.backupCache.listExcessBackups();
        for (Object failure : failures) {
            this.logger.log("Could not prune backup " + ((File) failure).getAbsolutePath());
        }
    }

    public File backupQso(
            Activation backupActivation,
            String label,
            String timestamp
    ) throws IOException {
        if (this.database != null) {
            // With the repository, the activation argument is unused and only the repository
            // backup is made.
            return this.database.backupPair(label, timestamp);
        }
        // Fallback path: the main log is backed up first, then the activation's own log if it
        // exists.
        final File logBackup = this.logbookWorker.backupFile(label, timestamp);
        if (backupActivation != null) {
            String activationId = backupActivation.id;
            ProgramId program = backupActivation.program;
            JsonlBackupStore backupCache = this.logbookWorker.backupCache;
            File sourceLog = this.logbookWorker
                    .logFile
                    .activityLogFile(program, activationId);
            if (sourceLog.exists()) {
                // Its returned list is not used here.
                backupCache.listExcessBackups();
                // The file name is belleto-activity-, then the program id (or NORMAL when there is
                // no program), activation id, label and timestamp, joined by dashes. Each part
                // after the program is sanitized to 96 with its own fallback text.
                JsonlBackupStore.copyFile(sourceLog, backupCache.allocateBackupFile("belleto-activity-" + (program == null ? ActivityKind.NORMAL.name() : program.id) + "-" + ActivationUtils.sanitizeFileName(96, activationId, "unknown") + "-" + ActivationUtils.sanitizeFileName(96, label, "backup") + "-" + ActivationUtils.sanitizeFileName(96, timestamp, "unknown-time") + ".jsonl"));
            }
        }
        // Pruning runs after both copies, so the new files take part in it.
        pruneBackups();
        return logBackup;
    }

    public File writeSessionFile(
            String activityMetadataJson,
            String label,
            String timestamp
    ) {
        JsonlBackupStore backupCache = this.logbookWorker.backupCache;
        String sessionName = this.activationFileName;
        // The session file must be a plain name directly inside app storage.
        if (sessionName != null && !sessionName.isEmpty() && !".".equals(sessionName) && !"..".equals(sessionName)
                && sessionName.equals(new File(sessionName).getName())) {
            // The live session file is written first, then a timestamped copy into backups.
            backupCache.writeTextFile(new File((File) backupCache.container, sessionName), activityMetadataJson);
            backupCache.listExcessBackups();
            // The backups folder is made before a name is reserved in it, as the other backups do.
            backupCache.ensureDirectory();
            File backupSessionFile = backupCache.allocateBackupFile("belleto-session-" + ActivationUtils.sanitizeFileName(96, label, "backup") + "-" + ActivationUtils.sanitizeFileName(96, timestamp, "unknown-time") + ".json");
            backupCache.writeTextFile(backupSessionFile, activityMetadataJson);
            pruneBackups();
            return backupSessionFile;
        }
        // Any name that fails the check is refused through Log3.fail, and null is returned.
        Log3.fail("Session filename must be a direct child of app storage.");
        return null;
    }

    public File activityFile(Activation record) {
        File activityDir = new File(
                new File(this.filesDir, "activities"),
                record.program.id
        );
        // The program folder is created on demand. If it cannot be created, Log3.fail is called
        // and null is returned.
        if (!activityDir.exists() && !activityDir.mkdirs()) {
            Log3.fail("Could not create activity metadata directory.");
            return null;
        }
        // The id is upper-cased, then only A-Z, digits, dot, underscore and dash are kept, and
        // each other run becomes one dash. "K1abc/P" becomes "K1ABC-P". The program id goes into
        // the path unchanged.
        String activityId = record.id.toUpperCase(Locale.US).replaceAll(
                "[^A-Z0-9._-]+",
                "-"
        );
        return new File(
                activityDir,
                activityId + ".json"
        );
    }

    public WriteResult commitQso(QsoRecord2 entry, ActivityLog session) {
        if (this.database != null) {
            WriteResult callbackResult;
            synchronized (database) {
                // A null entry is refused with IllegalArgumentException, thrown while the lock is
                // held.
                if (entry == null) {
                    throw new IllegalArgumentException("QSO entry is required.");
                }
                WriteResult[] actionRef = new WriteResult[1];
                // The CallbackTask writes its WriteResult into this one-element array.
                database.activityService.submit(new StoreTask(7, new CallbackTask(this.database, entry, actionRef, session, 29)));
                WriteResult action = actionRef[0];
                // A result code of 3 skips writeRecord. Any other code saves the entry under the
                // record id returned by the store task.
                if (action.resultCode != 3) {
                    database.writeRecord(entry, action.qso.recordId, session);
                }
                try {
                    database.legacyJournal.removePendingEntry(entry.recordId);
                } catch (Exception journalException) {
                    // A failed legacy journal update is ignored; any other failure propagates.
                    if (!(journalException instanceof IOException)) {
                        throw journalException;
                    }
                }
                // This reads the same slot as action above.
                callbackResult = actionRef[0];
            }
            // A failed reload of a non-durable write is handled the same way as in appendQso.
            if (refreshLogView(callbackResult, "QSO commit") == null && !callbackResult.durable) {
                return new WriteResult(callbackResult.resultCode, callbackResult.qso, callbackResult.note, true);
            }
            return callbackResult;
        }
        // Without the repository, the entry is written synchronously through the fallback store,
        // and its status is set as in appendQso.
        LogbookStore worker = this.logbookWorker;
        int status = !((Boolean) worker.runSync(new CallableTask(2, worker, entry))).booleanValue() ? 2 : 1;
        return new WriteResult(status, entry);
    }
    public void shutdown(Runnable callback) {
        try {
            // The worker thread itself is refused, since it would be waiting on its own
            // closedLatch.
            if (Thread.currentThread() == this.logbookWorker.worker) {
                throw new IllegalStateException("The logbook worker cannot await its own shutdown.");
            }
            // The worker is closed and awaited on every call, even after closed is set. Only the
            // callback and the flag are guarded below.
            this.logbookWorker.close();
            this.logbookWorker.closedLatch.await();
        } catch (InterruptedException failure) {
            // The interrupt flag is restored before the unconfirmed shutdown is reported as
            // IllegalStateException.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Operating persistence shutdown was not confirmed.", failure);
        }
        synchronized (stateLock) {
            if (this.closed) {
                return;
            }
            // The callback runs under stateLock and only while closed is still false, so at most
            // once.
            if (callback != null) {
                callback.run();
            }
            if (this.database != null) {
                // The empty block waits until no thread holds the repository's monitor before
                // closed is set.
                synchronized (database) {
                }
            }
            this.closed = true;
        }
    }

    public void logError(String message) {
        try {
            // Logger failures are swallowed, so reporting a problem never replaces the caller's
            // own outcome.
            this.logger.log(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** A message from the snapshot writer (its warnings and failures), logged as logError does. */
    public void handleMessage(String message) {
        logError(message);
    }

    public void reportError(String message) {
        // Another name for logError; the message is logged the same way.
        logError(message);
    }

    /** Reloads the log view after a committed change and hands the new entries to the listener. */
    public void notifyChanged(String operation) {
        // A null means the reload failed and was logged, so the listener keeps its previous
        // entries.
        List<QsoRecord2> entries = reloadLogView(operation);
        if (entries != null) logListener.refresh(entries);
    }
}
