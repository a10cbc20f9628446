/*
 * Keeps QSO contacts, activity sessions and live operating-session state in the operator SQLite
 * database, mostly by handing task objects to DatabaseExecutor against qsoDao.db, and checks
 * SQLite backup files before their rows are read. Writes go session first: saveQso and insertQso
 * call ensureActivity, then insert the QSO row and then its reference rows. Reads join QSO rows,
 * reference rows and the owning session through buildQsoRecord. backupPair copies the database and
 * a JSONL export from snapshot to temporary files, verifies both, then moves them into place. The
 * static backup helpers open files read-only and check version, columns, row counts and text
 * sizes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.belleto.app.OperatorDataDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Repository over the operator QSO database, its JSONL backups and the legacy JSONL log. It also
 * validates SQLite backup files before they are read. Most public mutators synchronize on this
 * instance. writeSession, recoverTimelines, writeRecord, saveQso, insertQso and the mirrored-pair
 * lookups do not.
 */
public final class QsoLogRepository implements AutoCloseable {
  public static final Log2 LOG = new Log2(7);

  /**
   * The application context taken in the constructor; the database path is resolved from it.
   */
  public final Context context;
  /**
   * Resolved once from the name operator-data.db; isDatabaseIntact inspects this file directly
   * when no open connection handle exists.
   */
  public final File databaseFile;
  public final OperatorDataDatabase database;
  /**
   * Receives the text built by reportError; runtime and linkage errors thrown by it are swallowed
   * there, so recovery and timeline writes keep going.
   */
  public final Consumer errorSink;
  /**
   * Data access object from the database; its db field is the handle that every DatabaseExecutor
   * task in this class runs against.
   */
  public final OperatorDao qsoDao;
  /**
   * Writer for the database and JSONL backup copies; newestBackupFile lists its dir, and
   * backupPair calls listExcessBackups on it only after both copies have moved into place.
   */
  public final JsonlBackupStore jsonlBackups;
  /**
   * The legacy log, belleto-qso-log.jsonl in the app files directory; archiveLegacyLog renames it
   * beside itself rather than deleting it.
   */
  public final File legacyLogFile;
  /**
   * Journal of pending log writes: logQso records through it and deleteQso removes a QSO's pending
   * entry from it.
   */
  public final RuntimeServiceHub legacyJournal;
  public final ActivityStateHolder syncService;
  public final LocalBookHolder activityService;
  // The startup load's reads of the recent window; one object serves both roles.
  public final QsoWindowQueries rangeQueries;
  public final QsoWindowQueries eventQueries;

  /**
   * Turns a stored row into a record and overlays its reference rows. With null or empty
   * references the plain record comes back unchanged. Otherwise each row converts to a
   * QsoActivityReference, rows that convert to null are skipped, and side 1 goes to mine while any
   * other side goes to theirs. For example, three rows with sides 1, 1 and 2 give two of mine and
   * one of theirs. A side whose list ends up empty keeps the record's own references for that side
   * instead of being replaced.
   */
  public static QsoRecord2 buildQsoRecord(
      StoredQso qso,
      List references,
      OperatorActivitySession operatorActivity) {
    QsoRecord2 record = qso.toRecord();
    if (references == null || references.isEmpty()) {
      return record;
    }
    ArrayList mine = new ArrayList();
    ArrayList theirs = new ArrayList();
    for (QsoReference reference : (List<QsoReference>) references) {
      QsoActivityReference value = reference.toActivityReference();
      if (value == null) {
        continue;
      }
      if (value.side == 1) {
        mine.add(value);
      } else {
        theirs.add(value);
      }
    }
    // When an owning activity is given, its primaryProgramId replaces the record's program id;
    // setting null before parsing means a blank or unparsable primary id leaves the program id
    // null instead of keeping the record's value. Without an activity the record's own program id
    // stays.
    ProgramId myProgramId = record.programId;
    if (operatorActivity != null) {
      myProgramId = null;
      try {
        myProgramId = ProgramId.of(operatorActivity.primaryProgramId);
      } catch (IllegalArgumentException ignored) {
      }
    }
    // The session id passed on always comes from the stored row, not from the activity.
    return record.withActivity(
        myProgramId,
        qso.activitySessionId,
        mine.isEmpty() ? record.myReferences : mine,
        theirs.isEmpty() ? record.theirReferences : theirs);
  }

  /**
   * Requires context and appFilesDirectory; when either is null Log2.fail is called and
   * construction ends with a throw. Fields are assigned in dependency order: qsoDao comes from the
   * database before the helpers that take it are built, and noBackupFilesDirectory is only passed
   * on to the JSONL backup store.
   */
  public QsoLogRepository(
      Context context,
      File appFilesDirectory,
      File noBackupFilesDirectory,
      SharedPreferences sharedPreferences,
      ActionConsumer3 errorSink) {
    OperatorDataDatabase operatorDatabase = OperatorDataDatabase.getInstance(context);
    if (context == null || appFilesDirectory == null) {
      Log2.fail("Context, files directory, and database are required.");
      throw null;
    }
    // The application context is kept, so a short-lived context passed in is not held by the
    // repository.
    this.context = context.getApplicationContext();
    this.databaseFile = this.context.getDatabasePath("operator-data.db");
    this.database = operatorDatabase;
    this.errorSink = errorSink;
    this.qsoDao = database.operatorDao();
    this.jsonlBackups =
        new JsonlBackupStore(
            appFilesDirectory,
            noBackupFilesDirectory,
            80);
    this.legacyLogFile = new File(appFilesDirectory, "belleto-qso-log.jsonl");
    this.legacyJournal = new RuntimeServiceHub(appFilesDirectory);
    this.syncService =
        new ActivityStateHolder(
            database,
            qsoDao,
            sharedPreferences,
            errorSink,
            10);
    this.activityService = new LocalBookHolder(database, qsoDao);
    this.rangeQueries = new QsoWindowQueries(qsoDao);
    this.eventQueries = this.rangeQueries;
  }

  /**
   * Rebuilds the Activation for a stored timeline row. A structured activation is returned only
   * when the row's session exists, its primaryProgramId parses, and at least one activation
   * reference row has a parsable programId; the QRZ flags then come from that session. Otherwise
   * the row's legacy activityKind decides: NORMAL yields Activation.normal(), any other kind
   * yields an activation from the row's own reference, with QRZ flags false when no session row
   * exists. Both built activations pass 0L as the end time.
   */
  public final Activation buildActivityRecord(QsoRow row) {
    String activitySessionId = row.activitySessionId;
    OperatorActivitySession operatorActivity = qsoDao.findActivity(activitySessionId);
    if (operatorActivity != null) {
      List activationReferences =
          (List)
              DatabaseExecutor.run(
                  qsoDao.db, true, false, new DaoQueryTask(14, row.id));
      ArrayList references = new ArrayList();
      ProgramId programId = null;
      try {
        programId = ProgramId.of(operatorActivity.primaryProgramId);
      } catch (IllegalArgumentException ignored) {
      }
      // Reference rows whose programId does not parse are dropped one by one; if every row drops,
      // the method falls through to the legacy branch even though the session exists.
      if (programId != null) {
        for (QsoActivityRecord entity : (List<QsoActivityRecord>) activationReferences) {
          ProgramId referenceProgramId = null;
          try {
            referenceProgramId = ProgramId.of(entity.programId);
          } catch (IllegalArgumentException ignored) {
          }
          if (referenceProgramId != null) {
            references.add(
                ActivityReference.of(entity.ordinal, referenceProgramId, entity.reference));
          }
        }
        if (!references.isEmpty()) {
          return new Activation(
              row.activitySessionId,
              programId,
              references,
              row.activityStartedAtMillis,
              0L,
              row.includePotaReferenceInComment,
              operatorActivity.qrzLogbookEnabled,
              operatorActivity.qrzLogbookSelectionSet);
        }
      }
    }
    // ActivityKind.parse reads the row's stored kind text; the comparison with NORMAL chooses
    // between the plain log and a single-reference activation built from the row.
    ActivityKind mode = ActivityKind.parse(row.activityKind);
    if (mode == ActivityKind.NORMAL) {
      return Activation.normal();
    }
    OperatorActivitySession qrzOwner = qsoDao.findActivity(row.activitySessionId);
    OperatorActivitySession selectionOwner = qsoDao.findActivity(activitySessionId);
    return new Activation(
        row.activitySessionId,
        mode,
        row.activityReference,
        row.activityStartedAtMillis,
        0L,
        row.includePotaReferenceInComment,
        qrzOwner != null && qrzOwner.qrzLogbookEnabled,
        selectionOwner != null && selectionOwner.qrzLogbookSelectionSet);
  }

  /**
   * Returns 1 without touching the journal when the descriptor or its record is null. Otherwise an
   * ActivityLogWriteAttempt wrapping this repository, the optional state and the descriptor is
   * handed to ExternalCalls.record with the journal, and that call's status is returned. The work
   * runs under this instance's lock, so it cannot overlap the other synchronized methods;
   * migrateLegacyQsos calls it while already holding the lock, which Java monitors allow.
   */
  public final int logQso(Descriptor write, ActivityLog state) {
    int result;
    synchronized (this) {
      if (write == null || write.record == null) {
        return 1;
      }
      ActivityLogWriteAttempt attempt =
          new ActivityLogWriteAttempt(this, state, write, 7);
      result = ExternalCalls.record(write, legacyJournal, attempt);
    }
    return result;
  }

  /**
   * Produces a verified pair of backups, a copy of the database file and a JSONL export of every
   * record from snapshot, and returns the database copy's final location. Both copies are first
   * written to temporary files, and nothing moves into place until the database copy passes
   * verifyBackup and checkBackupContents and the JSONL copy reads back with zero dropped and zero
   * rejected lines. Any failure deletes the temporaries and rethrows the original error.
   */
  public final File backupPair(String jsonPrefix, String jsonlName) {
    try {
      File verifiedTarget;
      synchronized (this) {
        // A FULL checkpoint folds the write-ahead log into the main file so the byte copy holds
        // the committed changes. The first result column is SQLite's busy flag; a missing row or a
        // nonzero flag aborts before any file is written.
        try (Cursor checkpoint =
            database.openHelper().writableDatabase().query("PRAGMA wal_checkpoint(FULL)")) {
          if (!checkpoint.moveToFirst() || checkpoint.getInt(0) != 0) {
            throw new IOException(
                "Operator database WAL checkpoint is busy; backup retained no changes.");
          }
        }
        // The source path comes from the open helper's database name resolved through the context,
        // so it names the file the live connection uses.
        AppFileInfo databaseCopy =
            jsonlBackups.backupOperatorDatabase(
                context.getDatabasePath(database.openHelper().getDatabaseName()),
                jsonPrefix,
                jsonlName);
        AppFileInfo jsonlCopy = null;
        try {
          verifyBackup((File) databaseCopy.temp);
          OperatorUtils.checkBackupContents((File) databaseCopy.temp);
          // snapshot is synchronized on this same instance; the nested acquisition is reentrant,
          // and the export reflects the database as read right after the copy.
          jsonlCopy =
              jsonlBackups.backupQsoLog(jsonPrefix, jsonlName, (ArrayList) snapshot().records);
          File createdJson = (File) jsonlCopy.temp;
          // The strict read counts dropped duplicates (start) and rejected lines (end).
          IndexedItems result =
              new QsoLogStore(createdJson.getParentFile(), createdJson.getName()).readSavedEntries();
          if (result.end != 0 || result.start != 0) {
            throw new IOException("QSO JSONL backup verification failed.");
          }
          // The database copy moves first and the JSONL copy second; listExcessBackups runs only
          // after both moves succeed.
          verifiedTarget = (File) databaseCopy.target;
          StationUtils.moveFileAtomically((File) databaseCopy.temp, verifiedTarget);
          StationUtils.moveFileAtomically((File) jsonlCopy.temp, (File) jsonlCopy.target);
          jsonlBackups.listExcessBackups();
        } catch (Throwable e) {
          File databaseTemp = (File) databaseCopy.temp;
          if (databaseTemp.exists()) {
            databaseTemp.delete();
          }
          if (jsonlCopy != null) {
            File jsonlTemp = (File) jsonlCopy.temp;
            if (jsonlTemp.exists()) {
              jsonlTemp.delete();
            }
          }
          throw e;
        }
        // After success the temporary paths are deleted if anything is still there, so no partial
        // file lingers beside the backups.
        File databaseTemp = (File) databaseCopy.temp;
        if (databaseTemp.exists()) {
          databaseTemp.delete();
        }
        File jsonlTemp = (File) jsonlCopy.temp;
        if (jsonlTemp.exists()) {
          jsonlTemp.delete();
        }
      }
      return verifiedTarget;
    } catch (Throwable error) {
      // sneakyThrow lets the IOException thrown above escape although the method declares no
      // checked exceptions.
      throw sneakyThrow(error);
    }
  }

  /**
   * Persists the live state of an ActivityLog: the operating-session id, per-station state rows,
   * and QSO transaction timelines with their references and events. Nothing happens unless
   * session.time is positive. Each write is a separate DatabaseExecutor task and the method does
   * not take this instance's lock, so the steps are not grouped under the repository lock. Entries
   * last updated at or before pruneBefore, two hours before the session start, are skipped and not
   * rewritten.
   */
  public final void writeSession(ActivityLog session) {
    long startedAtMillis = session.time;
    if (startedAtMillis > 0L) {
      SnapshotKey existing =
          (SnapshotKey)
              DatabaseExecutor.run(
                  qsoDao.db,
                  true,
                  false,
                  new ReadOperatorQueries(27));
      // An existing session label is reused only when the new start is at or after its timestamp
      // and less than two hours later. With an existing timestamp of 10:00, a start of 11:30
      // reuses it, while 12:00 (exactly two hours) or 09:59 gets a fresh random UUID after a
      // separate write task runs first.
      String operatingSessionId =
          existing != null && startedAtMillis >= existing.timestamp
                  && startedAtMillis - existing.timestamp < TimeUnit.HOURS.toMillis(2L)
              ? existing.label
              : null;
      if (operatingSessionId == null) {
        DatabaseExecutor.run(
            qsoDao.db, false, true, new ReadOperatorQueries(29));
        operatingSessionId = UUID.randomUUID().toString();
      }
      String finalOperatingSessionId = operatingSessionId;
      OperatorRuntimeState rotation = new OperatorRuntimeState(1, finalOperatingSessionId, startedAtMillis);
      DatabaseExecutor.run(qsoDao.db, false, true, new DaoTask(12, qsoDao, rotation));
      // Retention cutoff, clamped at zero so an early start cannot make it negative; for a start
      // of 12:00 it is 10:00, and both jobs below take it. Each ((Integer) ...).getClass()
      // statement discards the task's count but throws if the result is null or not an Integer.
      long pruneBefore = Math.max(0L, startedAtMillis - TimeUnit.HOURS.toMillis(2L));
      ((Integer)
              DatabaseExecutor.run(
                  qsoDao.db,
                  false,
                  true,
                  new DatabaseJob(1, pruneBefore)))
          .getClass();
      ((Integer)
              DatabaseExecutor.run(
                  qsoDao.db,
                  false,
                  true,
                  new DatabaseJob(3, pruneBefore)))
          .getClass();
      ArrayList persistedState = new ArrayList();
      ArrayList retainedStationStateIds = new ArrayList();
      // A station state is skipped when it is null, has no snapshot, or was last seen at or before
      // the cutoff.
      for (ContactEventResult state : (List<ContactEventResult>) session.entries) {
        if (state == null) {
          continue;
        }
        SpotSnapshot2 snapshot = state.snapshot;
        if (snapshot == null) {
          continue;
        }
        if (state.latestMillis <= pruneBefore) {
          continue;
        }
        // Ids are collected for exactly the states that get a row, so the retained list is
        // non-empty whenever persistedState is.
        retainedStationStateIds.add(state.key);
        String callsign = state.callsign;
        FtMode mode = state.mode;
        // Missing mode defaults to FT8, missing band to an empty string, and missing state JSON to
        // {}.
        String name = mode == null ? "FT8" : mode.name();
        Band band = state.band;
        String name2 = band == null ? "" : band.name();
        String stateJson = state.stateJson;
        if (stateJson == null) {
          stateJson = "{}";
        }
        persistedState.add(
            new RowRecord(
                state.key,
                finalOperatingSessionId,
                callsign,
                name,
                name2,
                snapshot.comment,
                snapshot.timestamp,
                state.latestMillis,
                snapshot.count,
                snapshot.title,
                snapshot.subtitle,
                snapshot.path,
                snapshot.summary,
                snapshot.details,
                snapshot.location,
                snapshot.activation,
                snapshot.startTime,
                snapshot.descriptor,
                snapshot.endTime,
                snapshot.description,
                stateJson));
      }
      // With nothing to keep, a single task keyed by the session id runs in place of the upsert
      // and prune pair.
      if (persistedState.isEmpty()) {
        ((Integer)
                DatabaseExecutor.run(
                    qsoDao.db,
                    false,
                    true,
                    new DaoQueryTask(1, finalOperatingSessionId)))
            .getClass();
      } else {
        DatabaseExecutor.run(
            qsoDao.db,
            false,
            true,
            new DispatchTask4(qsoDao, persistedState, 1));
        // The prune deletes this session's station rows whose id is not among those just written;
        // the placeholder list is sized by retainedStationStateIds.size(), which is not zero on
        // this branch, so the IN list is never empty.
        StringBuilder placeholders = new StringBuilder();
        placeholders.append(
            "DELETE FROM operator_station_state WHERE operatingSessionId = ? AND id NOT IN (");
        OperatorUtils.appendPlaceholders(placeholders, retainedStationStateIds.size());
        placeholders.append(")");
        String statePruneSql = placeholders.toString();
        ((Integer)
                DatabaseExecutor.run(
                    qsoDao.db,
                    false,
                    true,
                    new ListDispatcher(statePruneSql, finalOperatingSessionId, retainedStationStateIds,
                        1)))
            .getClass();
      }
      ArrayList qsoTimelineRecords = new ArrayList();
      ArrayList retainedQsoIds = new ArrayList();
      LinkedHashMap eventsByQso = new LinkedHashMap();
      LinkedHashMap activityReferencesByQso = new LinkedHashMap();
      int timelineSequence = 0;
      // Timelines come from session.history; a null entry, a null session, a null QsoTimeline, or
      // one updated at or before the cutoff is skipped.
      for (CallHistoryEntry entry : (List<CallHistoryEntry>) session.history) {
        if (entry == null) {
          continue;
        }
        String transactionId = entry.sessionId;
        QsoTimeline timeline = entry.session == null ? null : QsoTimeline.of(transactionId, new QsoControllerState(entry.session));
        if (timeline == null || timeline.updatedAtMillis <= pruneBefore) {
          continue;
        }
        retainedQsoIds.add(transactionId);
        // The record link is kept only when a QSO with that id already exists in the database, so
        // at write time the timeline does not point at a row that was never stored.
        String qsoRecordId = null;
        QsoRecord2 record = timeline.record;
        if (record != null) {
          String qsoId = record.id;
          if (qsoDao.findById(qsoId) != null) {
            qsoRecordId = qsoId;
          }
        }
        // ++timelineSequence numbers the written timelines 1, 2, 3 in history order, counting only
        // those that pass the filters.
        qsoTimelineRecords.add(
            new QsoRow(
                entry.sessionId,
                finalOperatingSessionId,
                entry.callsign,
                timeline.stage.name(),
                entry.band == null ? "" : entry.band.name(),
                timeline.outcome.name(),
                timeline.direction.name(),
                timeline.frequencyHz,
                timeline.activityKind.name(),
                timeline.activitySessionId,
                timeline.activityReference,
                timeline.includePotaReferenceInComment,
                timeline.activityStartedAtMillis,
                timeline.updatedAtMillis,
                ++timelineSequence,
                timeline.startedAtMillis,
                timeline.detailJson,
                qsoRecordId,
                timeline.completed));
        // References become QsoActivityRecord rows keyed by the transaction id, null entries
        // skipped; an absent or empty list maps to the shared empty list, so the later insert for
        // that transaction is skipped.
        List references = timeline.references;
        List persistedReferences;
        if (references != null && !references.isEmpty()) {
          ArrayList records = new ArrayList();
          for (ActivityReference ref : (List<ActivityReference>) references) {
            if (ref != null) {
              records.add(
                  new QsoActivityRecord(
                      ref.ordinal, transactionId, ref.programId.code, ref.reference));
            }
          }
          ArrayList copy = new ArrayList(records.size());
          Object item;
          for (int index = 0;
              index < records.size();
              index = CodeUtils.addNext(index, 1, item, copy, item)) {
            item = records.get(index);
          }
          persistedReferences = Collections.unmodifiableList(copy);
        } else {
          persistedReferences = Collections.EMPTY_LIST;
        }
        activityReferencesByQso.put(transactionId, persistedReferences);
        // Events are copied with id 0L and the current transaction id; null events are skipped.
        ArrayList persistedEvents = new ArrayList();
        for (ActivityEvent event : (List<ActivityEvent>) timeline.events) {
          if (event == null) {
            continue;
          }
          persistedEvents.add(
              new ActivityEvent(
                  0L,
                  event.atMillis,
                  transactionId,
                  event.direction,
                  event.detail));
        }
        eventsByQso.put(transactionId, persistedEvents);
      }
      // No surviving timelines: a single task keyed by the session id runs and the method ends,
      // skipping the upsert, the prune and the per-transaction writes.
      if (qsoTimelineRecords.isEmpty()) {
        ((Integer)
                DatabaseExecutor.run(
                    qsoDao.db,
                    false,
                    true,
                    new DaoQueryTask(3, finalOperatingSessionId)))
            .getClass();
        return;
      }
      DatabaseExecutor.run(
          qsoDao.db,
          false,
          true,
          new DispatchTask4(qsoDao, qsoTimelineRecords, 2));
      // Same prune pattern as for station state, against operator_qso_transactions; retainedQsoIds
      // holds one id per written timeline, so the IN list is not empty here.
      StringBuilder placeholders = new StringBuilder();
      placeholders.append(
          "DELETE FROM operator_qso_transactions WHERE operatingSessionId = ? AND id NOT IN (");
      OperatorUtils.appendPlaceholders(placeholders, retainedQsoIds.size());
      placeholders.append(")");
      String qsoPruneSql = placeholders.toString();
      ((Integer)
              DatabaseExecutor.run(
                  qsoDao.db,
                  false,
                  true,
                  new ListDispatcher(qsoPruneSql, finalOperatingSessionId, retainedQsoIds, 0)))
          .getClass();
      // For each kept transaction the steps run in this order: a task keyed by the id, the
      // reference insert if there are references, a second keyed task, then the event insert if
      // there are events.
      for (Object retained : retainedQsoIds) {
        String transactionId = (String) retained;
        ((Integer)
                DatabaseExecutor.run(
                    qsoDao.db,
                    false,
                    true,
                    new DaoQueryTask(2, transactionId)))
            .getClass();
        List activities = (List) activityReferencesByQso.get(transactionId);
        if (activities != null && !activities.isEmpty()) {
          DatabaseExecutor.run(
              qsoDao.db,
              false,
              true,
              new DaoListTask(qsoDao, activities, 2));
        }
        DatabaseExecutor.run(
            qsoDao.db,
            false,
            true,
            new SyncQueryTask(26, transactionId));
        List events = (List) eventsByQso.get(transactionId);
        if (events != null && !events.isEmpty()) {
          DatabaseExecutor.run(
              qsoDao.db,
              false,
              true,
              new DaoListTask(qsoDao, events, 1));
        }
      }
    }
  }

  /**
   * Splits imported records into those to add and a duplicate count, under the lock. Each non-null
   * record is classified by findMatches: status 2 counts as a duplicate and is dropped, statuses 3
   * and 4 throw IllegalArgumentException and abandon the whole batch, and any other status keeps
   * the record. For example, [new, duplicate, null] yields a count of 1 and a list holding only
   * the new record. A null list gives zero and an empty list.
   */
  public final synchronized QsoLoadResult partitionImports(List allRecords) {
    int duplicates = 0;
    ArrayList imported = new ArrayList();
    if (allRecords != null) {
      for (QsoRecord2 entry : (List<QsoRecord2>) allRecords) {
        if (entry == null) {
          continue;
        }
        switch (findMatches(entry).status) {
          case 2:
            duplicates++;
            continue;
          case 3:
            throw new IllegalArgumentException(
                "More than one local QSO matches this imported contact; review required.");
          case 4:
            throw new IllegalArgumentException(
                "Imported record ID belongs to a different local QSO; review required.");
          default:
            break;
        }
        imported.add(entry);
      }
    }
    return new QsoLoadResult(duplicates, (Object) imported);
  }

  /**
   * Loads a committed QSO with its activity reference rows and owning session. A missing row or a
   * missing owner throws IllegalStateException. The result is flagged structured when the owner's
   * primaryProgramId is not empty.
   */
  public final synchronized CommittedQso loadCommitted(String qsoRecordId) {
    StoredQso committed = qsoDao.findById(qsoRecordId);
    if (committed == null) {
      throw new IllegalStateException(
          "Committed QSO is missing from the operator database.");
    }
    OperatorActivitySession activity = qsoDao.findActivity(committed.activitySessionId);
    if (activity == null) {
      throw new IllegalStateException(
          "Committed QSO has no activity owner.");
    }
    List rows =
        (List)
            DatabaseExecutor.run(
                qsoDao.db,
                true,
                false,
                new DaoQueryTask(11, committed.id));
    QsoRecord2 saved = buildQsoRecord(committed, rows, activity);
    boolean structuredActivity = !activity.primaryProgramId.isEmpty();
    return new CommittedQso(saved, structuredActivity);
  }

  /**
   * Reads every activity session and every stored QSO and partitions the QSOs: a QSO counts as
   * sent when its owning session has a non-empty primaryProgramId, or, with no owning session,
   * when the record itself has an activity; all others are queued. Sent QSOs are also grouped by
   * activity session id. Listed activations are collected with their reference rows and sorted.
   */
  public final synchronized ActivityStateHolderResult snapshot() {
    List activities =
        (List)
            DatabaseExecutor.run(
                qsoDao.db, true, false, new DatabaseQuery3(0));
    LinkedHashMap activityById = new LinkedHashMap();
    for (OperatorActivitySession entity : (List<OperatorActivitySession>) activities) {
      activityById.put(entity.id, entity);
    }
    ArrayList records = new ArrayList();
    ArrayList queued = new ArrayList();
    ArrayList sent = new ArrayList();
    LinkedHashMap qsosBySession = new LinkedHashMap();
    List rows = qsoDao.allQsos();
    int batchStart = 0;
    // QSOs are processed in batches of 500 so each referencesForQsos call receives at most 500
    // ids; 1,200 rows run as 0 to 499, 500 to 999 and 1,000 to 1,199.
    while (batchStart < rows.size()) {
      int upper = Math.min(rows.size(), batchStart + 500);
      ArrayList qsoIds = new ArrayList(upper - batchStart);
      int index = batchStart;
      while (index < upper) {
        StoredQso stored = (StoredQso) rows.get(index);
        qsoIds.add(stored.id);
        index++;
      }
      // References are grouped by QSO id per batch; a QSO with no rows gets null from the map,
      // which buildQsoRecord treats as no overlay.
      LinkedHashMap referencesByQso = new LinkedHashMap();
      for (QsoReference r : (List<QsoReference>) qsoDao.referencesForQsos(qsoIds)) {
        ((ArrayList) referencesByQso.computeIfAbsent(r.qsoRecordId, new ListFactory(13)))
            .add(r);
      }
      index = batchStart;
      while (index < upper) {
        StoredQso stored = (StoredQso) rows.get(index);
        OperatorActivitySession activity = (OperatorActivitySession) activityById.get(stored.activitySessionId);
        QsoRecord2 operatorQso = buildQsoRecord(
                stored,
                (List) referencesByQso.get(stored.id),
                activity);
        records.add(operatorQso);
        if (activity != null ? !activity.primaryProgramId.isEmpty() : operatorQso.hasActivity()) {
          sent.add(operatorQso);
          ((ArrayList)
                  qsosBySession.computeIfAbsent(
                      operatorQso.activitySessionId,
                      new ListFactory(14)))
              .add(operatorQso);
        } else {
          queued.add(operatorQso);
        }
        index++;
      }
      batchStart += 500;
    }
    // Reversal flips the DAO order for queued, sent and each session group; records keeps the
    // order in which the rows were read.
    Collections.reverse(queued);
    Collections.reverse(sent);
    for (Object entry : qsosBySession.values()) {
      Collections.reverse((ArrayList) entry);
    }
    // Activities use the same 500-id batching for their reference rows; only activations whose
    // isListed is true are kept.
    ArrayList activationRecords = new ArrayList();
    int batchStart2 = 0;
    while (batchStart2 < activities.size()) {
      int upper = Math.min(activities.size(), batchStart2 + 500);
      ArrayList activityIds = new ArrayList(upper - batchStart2);
      int index = batchStart2;
      while (index < upper) {
        OperatorActivitySession entity = (OperatorActivitySession) activities.get(index);
        activityIds.add(entity.id);
        index++;
      }
      LinkedHashMap referencesByActivity = new LinkedHashMap();
      for (OperatorActivationReference r : (List<OperatorActivationReference>) qsoDao.referencesForActivities(activityIds)) {
        ((ArrayList)
                referencesByActivity.computeIfAbsent(
                    r.activitySessionId, new ListFactory(15)))
            .add(r);
      }
      index = batchStart2;
      while (index < upper) {
        OperatorActivitySession entity = (OperatorActivitySession) activities.get(index);
        Activation record = entity.withReferences(
                (List) referencesByActivity.get(entity.id));
        if (record.isListed()) {
          activationRecords.add(record);
        }
        index++;
      }
      batchStart2 += 500;
    }
    activationRecords.sort(new EntryComparator(13));
    return new ActivityStateHolderResult(
        records,
        queued,
        sent,
        activationRecords,
        qsosBySession);
  }

  /**
   * Walks the timelines returned by the outstanding scan and rebuilds each from its transaction's
   * rows. A failed scan is reported and nothing else runs. When the source lookup for a timeline's
   * transaction and record returns null, the timeline is rewritten with status SOURCE_UNAVAILABLE
   * and its other fields, recovery attempts included, unchanged. A failure on one timeline marks
   * it failed, reports it and moves on to the next.
   */
  public final void recoverTimelines() {
    OperatorDao dao = qsoDao;
    List outstanding;
    try {
      outstanding =
          (List)
              DatabaseExecutor.run(
                  dao.db, true, false, new DatabaseQuery3(8));
    } catch (Exception | LinkageError error) {
      reportError("recovery scan", error);
      return;
    }
    for (TimelineRecord timeline : (List<TimelineRecord>) outstanding) {
      try {
        String transactionId = timeline.transactionId;
        String qsoRecordId = timeline.qsoRecordId;
        if ((QsoRow)
                DatabaseExecutor.run(
                    dao.db,
                    true,
                    false,
                    new SyncStatementTask(4, transactionId, qsoRecordId))
            == null) {
          dao.updateTimeline(
              new TimelineRecord(
                  timeline.recoveryAttempts,
                  timeline.capturedAtMillis,
                  timeline.qsoRecordId,
                  timeline.transactionId,
                  timeline.eventsJson,
                  "SOURCE_UNAVAILABLE"));
          continue;
        }
        ArrayList rows =
            new ArrayList(
                (List)
                    DatabaseExecutor.run(
                        dao.db,
                        true,
                        false,
                        new DaoQueryTask(18, timeline.transactionId)));
        // rebuildTimeline receives the rows in reverse of the order the task returned them; the
        // reversal is done on a copy.
        Collections.reverse(rows);
        dao.updateTimeline(OperatorUtils.rebuildTimeline(timeline, rows));
      } catch (Exception | LinkageError error) {
        markFailed(timeline.qsoRecordId);
        reportError("recovery", error);
      }
    }
  }

  /**
   * Replaces a stored QSO with an edited version inside database.runInTransaction. Both records
   * are required, and the activity kind, program id and session id must be unchanged, so an edit
   * cannot move a QSO to another activity log. The replacement takes the original's id before
   * OperatorTaskRunnable receives it.
   */
  public final synchronized void replaceQso(QsoRecord2 original, QsoRecord2 updated) {
    if (original == null || updated == null) {
      throw new IllegalArgumentException(
          "Both original and replacement QSOs are required.");
    }
    if (original.activityKind != updated.activityKind
        || !Objects.equals(original.programId, updated.programId)
        || !original.activitySessionId.equals(updated.activitySessionId)) {
      throw new IllegalArgumentException(
          "Editing cannot move a QSO between activity logs.");
    }
    QsoRecord2 replacement = updated.withRecordId(original.id);
    database.runInTransaction(
        new WorkTask(
            7,
            new OperatorTaskRunnable(
                this, original, replacement, 25)));
  }

  /**
   * Deletes a stored QSO by its record id in one transaction. Its pending journal entry is dropped
   * first, as LogbookManager.deleteQso does. Returns the deleted row count.
   */
  public final synchronized int deleteQso(QsoRecord2 qso) {
    // A null QSO throws before the journal is touched.
    if (qso == null) {
      throw new IllegalArgumentException("QSO entry is required.");
    }
    legacyJournal.removePendingEntry(qso.recordId);
    // Query 17 is the stored-row delete (deleteOperatorQso), as CallableTask kind 4 runs it.
    return ((Integer) DatabaseExecutor.execute(qsoDao.db, false, true, new SyncQueryTask(17, qso.recordId))).intValue();
  }

  /**
   * Sends errorSink a short message with the stage and the exception's simple class name only, not
   * its message; for stage write and an IOException it reads QSO timeline archive write failed:
   * IOException. Runtime and linkage errors from the sink are swallowed so reporting cannot
   * interrupt the caller's loop.
   */
  public final void reportError(String stage, Throwable throwable) {
    try {
      errorSink.accept(
          "QSO timeline archive "
              + stage
              + " failed: "
              + throwable.getClass().getSimpleName());
    } catch (RuntimeException | LinkageError e) {
    }
  }

  /**
   * Returns the first matching file after sorting the backup directory's entries with
   * LogFileNames.SORT_COMPARATOR, or null. listFiles returns null when the directory is missing or
   * unreadable, which is handled like an empty directory.
   */
  public final synchronized File newestBackupFile() {
    File[] candidates = ((File) jsonlBackups.dir).listFiles(new AppFileFilter(0));
    File backupFile;
    if (candidates == null || candidates.length == 0) {
      backupFile = null;
    } else {
      Arrays.sort(candidates, LogFileNames.SORT_COMPARATOR);
      backupFile = candidates[0];
    }
    return backupFile;
  }

  /**
   * A null activation is ignored. Otherwise ActivationSaveAction runs inside
   * database.runInTransaction while this instance's lock is held.
   */
  public final synchronized void saveActivation(Activation activityRecord) {
    if (activityRecord == null) {
      return;
    }
    database.runInTransaction(
        new WorkTask(
            7,
            new ActivationSaveAction(this, activityRecord, 1)));
  }

  /** An activity's metadata changed: the activation row is written again in one transaction. */
  public final void updateActivity(Activation activityRecord) {
    saveActivation(activityRecord);
  }

  /**
   * Answers whether the operator database passes SQLite's quick_check. When no open connection
   * handle exists and the file is present and non-empty, the file is first checked through a
   * separate read-only connection, so a damaged file gives false before the live helper opens it.
   * The live check runs quick_check through the writable database; true needs a first row equal to
   * ok, ignoring case, and any runtime or linkage error gives false.
   */
  public final synchronized boolean isDatabaseIntact() {
    ConnectionManager manager = database.connectionManager;
    if (manager == null) {
      // An uninitialized connectionManager is reported through throwUninitialized; throw null ends
      // the method if that call returns.
      BelletoUtils.throwUninitialized("connectionManager");
      throw null;
    }
    DatabaseHandle handle = manager.handle;
    boolean closed = handle == null || !handle.isOpen();
    if (closed
        && databaseFile.isFile()
        && databaseFile.length() > 0L
        && !isHealthyDatabase(databaseFile)) {
      return false;
    }
    try (Cursor integrity =
        database.openHelper().writableDatabase().query("PRAGMA quick_check")) {
      return integrity.moveToFirst() && "ok".equalsIgnoreCase(integrity.getString(0));
    } catch (RuntimeException | LinkageError e) {
      return false;
    }
  }

  /**
   * Marks a timeline FAILED and counts one more recovery attempt. A missing timeline or one
   * already READY is left alone. Attempts are capped at 1,000,000, so 3 becomes 4 but 1,000,000
   * stays 1,000,000. Errors are swallowed; both callers go on to report the original failure
   * themselves.
   */
  public final void markFailed(String stableQsoId) {
    OperatorDao dao = qsoDao;
    try {
      TimelineRecord current = dao.findTimeline(stableQsoId);
      if (current == null || "READY".equals(current.status)) {
        return;
      }
      dao.updateTimeline(
          new TimelineRecord(
              Math.min(1_000_000, current.recoveryAttempts + 1),
              current.capturedAtMillis,
              current.qsoRecordId,
              current.transactionId,
              current.eventsJson,
              "FAILED"));
    } catch (Exception | LinkageError e) {
    }
  }

  /**
   * Moves pending QSOs from a legacy JSON array into the journal and returns how many were newly
   * logged. Each element must be an object holding an entry; a record already stored only has
   * clearPending run and is not counted, while a new one goes through logQso with its reason,
   * defaulting to persistent log write failed, and its origin. For [stored, new] the result is 1.
   * The first bad element throws IOException naming its index, and elements before it stay
   * processed.
   */
  public final synchronized int migrateLegacyQsos(JSONArray legacy) {
    try {
      if (legacy.length() == 0) {
        return 0;
      }
      int migrated = 0;
      for (int i = 0; i < legacy.length(); i++) {
        JSONObject record = legacy.optJSONObject(i);
        if (record == null) {
          throw new IOException(
              "Legacy pending-QSO record " + i + " is malformed.");
        }
        try {
          QsoRecord2 qsoRecord = QsoRecord2.fromJson(record.optJSONObject("entry"));
          if (qsoRecord == null) {
            throw new IllegalStateException("QSO entry is missing.");
          }
          if (qsoDao.findById(qsoRecord.id) != null) {
            qsoDao.clearPending(qsoRecord.id);
          } else {
            String error = record.optString("reason", "persistent log write failed");
            CallDirection origin =
                CallDirection.parse(record.optString("origin", ""));
            logQso(new Descriptor(qsoRecord, origin, error), null);
            migrated++;
          }
        } catch (Exception error) {
          // IOExceptions pass through as they are; any other error is wrapped with the element's
          // index so the message points at the failing record.
          if (error instanceof IOException) {
            throw (IOException) error;
          }
          throw new IOException(
              "Legacy pending-QSO record " + i + " could not be migrated.", error);
        }
      }
      return migrated;
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Renames the legacy log to a free name beside it: .migrated first, then .migrated-1,
   * .migrated-2 and so on. With .migrated and .migrated-1 present the target is .migrated-2.
   * Running out of suffixes or a failed rename goes to Failures, and a failed rename leaves the
   * source file in place.
   */
  public final void archiveLegacyLog() {
    File target =
        new File(legacyLogFile.getParentFile(), legacyLogFile.getName() + ".migrated");
    if (target.exists()) {
      int suffix = 1;
      while (target.exists()) {
        if (suffix < Integer.MAX_VALUE) {
          target =
              new File(
                  legacyLogFile.getParentFile(), legacyLogFile.getName() + ".migrated-" + suffix);
          suffix++;
        } else {
          Failures.failState("No legacy QSO archive filename is available.");
          return;
        }
      }
    }
    if (!legacyLogFile.renameTo(target)) {
      Failures.fail(
          "Verified legacy QSO log could not be archived; source retained.");
    }
  }

  // Compares each migrated QSO with its stored copy, then checks database integrity.
  public final void verifyLegacyMigration(ArrayList migrated) {
    // Every element must be non-null with an id not seen before; a null element or a repeated id
    // falls through to the ambiguous-identity failure. For the first occurrence, the migrated
    // record and the stored row are both rendered as canonical JSON and must match exactly; a
    // missing stored row or any difference fails with the QSO's callsign. An empty list goes
    // straight to the integrity check.
    LinkedHashSet seenIds = new LinkedHashSet();
    for (Object item : migrated) {
      QsoRecord2 record = (QsoRecord2) item;
      if (record != null) {
        String id = record.id;
        if (seenIds.add(id)) {
          StoredQso stored = qsoDao.findById(id);
          if (stored != null) {
            String expected;
            try {
              expected = record.toCanonicalJson().toString();
            } catch (Exception e) {
              Failures.failWith("Could not create deterministic QSO verification data.", e);
              return;
            }
            QsoRecord2 storedRecord = stored.toRecord();
            String actual;
            try {
              actual = storedRecord.toCanonicalJson().toString();
            } catch (Exception e) {
              Failures.failWith("Could not create deterministic QSO verification data.", e);
              return;
            }
            if (expected.equals(actual)) {
              continue;
            }
          }
          Failures.fail(
              CodeUtils.appendTwo(
                  new StringBuilder("Legacy QSO migration verification failed for "),
                  record.callsign,
                  "; source retained."));
          return;
        }
      }
      Failures.fail("Legacy QSO migration has an ambiguous stable identity.");
      return;
    }
    // Integrity is checked last, through isDatabaseIntact, only after every record has matched.
    if (isDatabaseIntact()) {
      return;
    }
    Failures.fail("Legacy QSO migration failed SQLite integrity verification; source retained.");
  }

  /**
   * Creates or merges the timeline stored for a QSO id. A null state, or a null timeline from
   * timelineFor, does nothing. With no stored timeline the desired one is inserted; one for the
   * same transaction is merged with it; one belonging to another transaction is left unchanged.
   * Errors mark the timeline failed and are reported, not thrown.
   */
  public final void writeRecord(
      QsoRecord2 entry,
      String stableQsoId,
      ActivityLog state) {
    OperatorDao dao = qsoDao;
    if (state != null) {
      try {
        TimelineRecord current = dao.findTimeline(stableQsoId);
        TimelineRecord desired = OperatorUtils.timelineFor(entry, stableQsoId, state);
        if (desired == null) {
          return;
        }
        if (current == null) {
          ((Long)
                  DatabaseExecutor.run(
                      dao.db,
                      false,
                      true,
                      new JsonlBackupStoreTask(dao, desired, 1)))
              .getClass();
          return;
        }
        if (current.transactionId.equals(desired.transactionId)) {
          dao.updateTimeline(
              OperatorUtils.mergeTimeline(current, desired));
        }
      } catch (Exception | LinkageError error) {
        markFailed(stableQsoId);
        reportError("write", error);
      }
    }
  }

  /**
   * Saves a record and its references and returns whether the row was inserted. A null record, or
   * an imported one whose import identity is already stored, returns false without writing. The
   * owning session is ensured first so it exists before the QSO row, which is inserted with 0L as
   * the third argument; an insert id of -1 returns false and skips the reference rows.
   */
  public final boolean saveQso(QsoRecord2 entry, boolean imported) {
    if (entry == null
        || imported && qsoDao.findByImportIdentity(entry.importIdentity()) != null) {
      return false;
    }
    ensureActivity(entry, imported);
    StoredQso stored = StoredQso.from(entry, imported, 0L);
    long row = qsoDao.insertQso(stored);
    boolean inserted = row != -1L;
    if (inserted) {
      List references = QsoReference.fromRecord(entry);
      if (!references.isEmpty()) {
        qsoDao.insertQsoReferences(references);
      }
    }
    return inserted;
  }

  /**
   * Flag 1 is SQLiteDatabase.OPEN_READONLY, so the backup is opened without write access;
   * JsonlSchemaHandler is passed as the DatabaseErrorHandler.
   */
  public static SQLiteDatabase openReadOnly(File path) {
    return SQLiteDatabase.openDatabase(
        path.getPath(), null, 1, new JsonlSchemaHandler());
  }

  /**
   * Opens the file read-only and reports whether quick_check's first row is ok, ignoring case. Any
   * runtime error from opening or querying gives false, and the connection is closed on every
   * path.
   */
  public static boolean isHealthyDatabase(File path) {
    SQLiteDatabase db = null;
    try {
      db = openReadOnly(path);
      boolean healthy;
      try (Cursor quickCheck = db.rawQuery("PRAGMA quick_check", null)) {
        healthy = quickCheck.moveToFirst() && "ok".equalsIgnoreCase(quickCheck.getString(0));
      }
      return healthy;
    } catch (RuntimeException exception) {
      return false;
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  // Finds an imported QSO that duplicates another one with only verified upload state.
  public final DependencyBundle findMirroredPair(
      StoredQso earlier,
      StoredQso later) {
    // Null inputs, and a row compared with itself, give no pair.
    if (earlier == null || later == null || earlier.id.equals(later.id)) {
      return null;
    }
    // Both rows must have deletedFlag set, and station, callsign, band, mode, ADIF mode and
    // submode must match ignoring case.
    if (!earlier.deletedFlag
        || !later.deletedFlag
        || !earlier.stationCallsign.equalsIgnoreCase(later.stationCallsign)
        || !earlier.callsign.equalsIgnoreCase(later.callsign)
        || !earlier.band.equalsIgnoreCase(later.band)
        || !earlier.mode.equalsIgnoreCase(later.mode)
        || !earlier.adifMode.equalsIgnoreCase(later.adifMode)
        || !earlier.adifSubmode.equalsIgnoreCase(later.adifSubmode)) {
      return null;
    }
    long start = earlier.startMillis;
    long finish = later.startMillis;
    // Starts must fall in the same whole minute and lie at most 45 seconds apart: 10 and 50
    // seconds past a minute pass (40 seconds), while 50 seconds past one minute and 5 seconds past
    // the next fail although only 15 seconds apart. Both frequencies must be positive and within
    // 250 Hz, activity kind and session must be equal, and grids, contact details, POTA and SOTA
    // fields and activator flags must agree through the Clock comparisons.
    if (start / 60_000L != finish / 60_000L
        || Math.abs(start - finish) > 45_000L
        || earlier.frequencyHz <= 0L
        || later.frequencyHz <= 0L
        || Math.abs(earlier.frequencyHz - later.frequencyHz) > 250L
        || !earlier.activityKind.equals(later.activityKind)
        || !earlier.activitySessionId.equals(later.activitySessionId)
        || !Clock.sameGrid(earlier.gridSquare, later.gridSquare)
        || !Clock.sameGrid(earlier.myGridSquare, later.myGridSquare)
        || !Clock.sameOptional(earlier.contactState, later.contactState)
        || !Clock.sameOptional(earlier.contactDxcc, later.contactDxcc)
        || !Clock.sameOptional(earlier.contactCountry, later.contactCountry)
        || !Clock.sameOptional(earlier.contactCounty, later.contactCounty)
        || !Clock.sameOptional(earlier.theirPotaPark, later.theirPotaPark)
        || !Clock.sameOptional(earlier.theirSotaSummit, later.theirSotaSummit)
        || !Clock.sameOptional(earlier.myActivityReference, later.myActivityReference)
        || !Clock.sameOptional(earlier.myPotaLocation, later.myPotaLocation)
        || !Clock.sameOptional(earlier.theirPotaLocation, later.theirPotaLocation)
        || earlier.theirPotaActivator != later.theirPotaActivator
        || earlier.theirSotaActivator != later.theirSotaActivator) {
      return null;
    }
    // Each row must have exactly one SyncQueryTask 12 record and the later row exactly one
    // DaoQueryTask 13 row; the checks below also need the earlier row to have no DaoQueryTask 13
    // row, the later row none from DaoQueryTask 12 and 11, and zero counts from DaoQueryTask 16
    // and SyncQueryTask 9.
    List firstRecords =
        (List)
            DatabaseExecutor.run(
                qsoDao.db,
                true,
                false,
                new SyncQueryTask(12, earlier.id));
    List secondRecords =
        (List)
            DatabaseExecutor.run(
                qsoDao.db,
                true,
                false,
                new SyncQueryTask(12, later.id));
    List verificationRows =
        (List)
            DatabaseExecutor.run(
                qsoDao.db,
                true,
                false,
                new DaoQueryTask(13, later.id));
    if (firstRecords.size() != 1
        || secondRecords.size() != 1
        || verificationRows.size() != 1
        || !((List)
                DatabaseExecutor.run(
                    qsoDao.db,
                    true,
                    false,
                    new DaoQueryTask(13, earlier.id)))
            .isEmpty()
        || !((List)
                DatabaseExecutor.run(
                    qsoDao.db,
                    true,
                    false,
                    new DaoQueryTask(12, later.id)))
            .isEmpty()
        || !((List)
                DatabaseExecutor.run(
                    qsoDao.db,
                    true,
                    false,
                    new DaoQueryTask(11, later.id)))
            .isEmpty()
        || ((Integer)
                    DatabaseExecutor.run(
                        qsoDao.db,
                        true,
                        false,
                        new DaoQueryTask(16, later.id)))
                .intValue()
            != 0) {
      return null;
    }
    if (((Integer)
                DatabaseExecutor.run(
                    qsoDao.db,
                    true,
                    false,
                    new SyncQueryTask(9, later.id)))
            .intValue()
        != 0) {
      return null;
    }
    QrzSyncRecord mine = (QrzSyncRecord) firstRecords.get(0);
    QrzSyncRecord mirrored = (QrzSyncRecord) secondRecords.get(0);
    ContactRecord verification = (ContactRecord) verificationRows.get(0);
    // The earlier row must be VERIFIED with a remote id and remote ADIF; the later must be
    // BASELINED with no remote id, no insert attempted, no ADIF and the same identity JSON; the
    // verification row must be VERIFIED with a remote id and a callsign equal, ignoring case, to
    // the later row's station callsign. Argument order matters, which is why findMirroredPairs
    // tries both orders.
    if (!"VERIFIED".equals(mine.status)
        || mine.remoteId.isEmpty()
        || mine.remoteAdif.isEmpty()
        || !"BASELINED".equals(mirrored.status)
        || !mirrored.remoteId.isEmpty()
        || mirrored.insertAttempted
        || !mirrored.remoteAdif.isEmpty()
        || !mine.identityJson.equals(mirrored.identityJson)
        || !"VERIFIED".equals(verification.status)
        || verification.remoteId.isEmpty()
        || !verification.callsign.equalsIgnoreCase(later.stationCallsign)) {
      return null;
    }
    return new DependencyBundle(
        earlier, later, mirrored, verification);
  }

  /**
   * Groups the rows with deletedFlag set by upper-cased station, callsign, band and mode plus the
   * start minute, as in STATION|CALL|BAND|MODE|minute. Only groups of exactly two are tested,
   * first in stored order and then swapped, and each contributes at most one pair; groups of one
   * or of three or more are skipped.
   */
  public final ArrayList findMirroredPairs() {
    LinkedHashMap candidates = new LinkedHashMap();
    for (StoredQso operation : (List<StoredQso>) qsoDao.allQsos()) {
      if (!operation.deletedFlag) {
        continue;
      }
      String key =
          operation.stationCallsign.toUpperCase(Locale.US)
              + "|"
              + operation.callsign.toUpperCase(Locale.US)
              + "|"
              + operation.band.toUpperCase(Locale.US)
              + "|"
              + operation.mode.toUpperCase(Locale.US)
              + "|"
              + (operation.startMillis / 60_000L);
      ((ArrayList)
              candidates.computeIfAbsent(
                  key,
                  new ListFactory(18)))
          .add(operation);
    }
    ArrayList pairs = new ArrayList();
    for (Object value : candidates.values()) {
      List group = (List) value;
      if (group.size() != 2) {
        continue;
      }
      DependencyBundle pair = findMirroredPair(
              (StoredQso) group.get(0), (StoredQso) group.get(1));
      if (pair == null) {
        pair = findMirroredPair(
                (StoredQso) group.get(1), (StoredQso) group.get(0));
      }
      if (pair != null) {
        pairs.add(pair);
      }
    }
    return pairs;
  }

  /**
   * Does nothing beyond taking the lock; the shared database instance stays open.
   */
  @Override
  public final synchronized void close() {}

  /**
   * Any nonzero integer reads as true; a missing column throws from getColumnIndexOrThrow.
   */
  public static boolean getBoolean(Cursor rows, String column) {
    return rows.getInt(rows.getColumnIndexOrThrow(column)) != 0;
  }

  public static boolean hasColumn(SQLiteDatabase database, String table, String column) {
    try (Cursor metadata = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
      int nameIndex = metadata.getColumnIndexOrThrow("name");
      while (metadata.moveToNext()) {
        if (column.equals(metadata.getString(nameIndex))) {
          return true;
        }
      }
      return false;
    }
  }

  // Reads backup rows, substituting defaults for columns missing from older schema versions.
  public static ActivityStateHolder readBackup(File source) {
    // Loads activity sessions, QSOs and both reference tables from a backup file into an
    // ActivityStateHolder. Each optional column is selected either by name or as a literal with
    // the same alias, so the cursor reads below work for every schema version. Runtime errors
    // become an IOException thrown unchecked, and the database is closed on every path.
    SQLiteDatabase database = null;
    try {
      database = openReadOnly(source);
      ArrayList activities = new ArrayList();
      String qrzSessionExpression =
          hasColumn(database, "operator_activity_sessions", "qrzLogbookEnabled")
              ? "qrzLogbookEnabled"
              : "0 AS qrzLogbookEnabled";
      String qrzSelectionExpression =
          hasColumn(database, "operator_activity_sessions", "qrzLogbookSelectionSet")
              ? "qrzLogbookSelectionSet"
              : "0 AS qrzLogbookSelectionSet";
      String clubSessionExpression =
          hasColumn(database, "operator_activity_sessions", "clubLogEnabled")
              ? "clubLogEnabled"
              : "0 AS clubLogEnabled";
      String lotwExpression =
          hasColumn(database, "operator_activity_sessions", "lotwEnabled")
              ? "lotwEnabled"
              : "0 AS lotwEnabled";
      // Files without primaryProgramId derive it from kind: POTA or SOTA keeps the kind, anything
      // else becomes an empty string.
      String primaryProgramExpression =
          hasColumn(database, "operator_activity_sessions", "primaryProgramId")
              ? "primaryProgramId"
              : "CASE WHEN kind IN ('POTA', 'SOTA') THEN kind ELSE '' END AS primaryProgramId";
      try (Cursor cursor =
          database.rawQuery(
              "SELECT id, kind, "
                  + primaryProgramExpression
                  + ", reference, startedAtMillis, endedAtMillis, active, "
                  + "includePotaReferenceInComment, "
                  + qrzSessionExpression
                  + ", "
                  + qrzSelectionExpression
                  + ", "
                  + clubSessionExpression
                  + ", "
                  + lotwExpression
                  + ", imported "
                  + "FROM operator_activity_sessions",
              null)) {
        while (cursor.moveToNext()) {
          activities.add(
              new OperatorActivitySession(
                  getStringOrEmpty(cursor, "id"),
                  getStringOrEmpty(cursor, "kind"),
                  getStringOrEmpty(cursor, "primaryProgramId"),
                  getStringOrEmpty(cursor, "reference"),
                  cursor.getLong(cursor.getColumnIndexOrThrow("startedAtMillis")),
                  cursor.getLong(cursor.getColumnIndexOrThrow("endedAtMillis")),
                  getBoolean(cursor, "active"),
                  getBoolean(cursor, "includePotaReferenceInComment"),
                  getBoolean(cursor, "qrzLogbookEnabled"),
                  getBoolean(cursor, "qrzLogbookSelectionSet"),
                  getBoolean(cursor, "clubLogEnabled"),
                  getBoolean(cursor, "lotwEnabled"),
                  getBoolean(cursor, "imported")));
        }
      }
      ArrayList rows = new ArrayList();
      String bandExpression =
          hasColumn(database, "operator_qsos", "band")
              ? "band"
              : "'' AS band";
      String importedExpression =
          hasColumn(database, "operator_qsos", "imported")
              ? "imported"
              : "0 AS imported";
      String contactStateExpression =
          hasColumn(database, "operator_qsos", "contactState")
              ? "contactState"
              : "'' AS contactState";
      String contactCountryExpression =
          hasColumn(database, "operator_qsos", "contactCountry")
              ? "contactCountry"
              : "'' AS contactCountry";
      String contactDxccExpression =
          hasColumn(database, "operator_qsos", "contactDxcc")
              ? "contactDxcc"
              : "'' AS contactDxcc";
      String contactCountyExpression =
          hasColumn(database, "operator_qsos", "contactCounty")
              ? "contactCounty"
              : "'' AS contactCounty";
      String contactEstablishedExpression =
          hasColumn(database, "operator_qsos", "contactEstablishedMillis")
              ? "contactEstablishedMillis"
              : "0 AS contactEstablishedMillis";
      String contactTimeSourceExpression =
          hasColumn(database, "operator_qsos", "contactTimeSource")
              ? "contactTimeSource"
              : "'UNKNOWN' AS contactTimeSource";
      String adifModeExpression =
          hasColumn(database, "operator_qsos", "adifMode")
              ? "adifMode"
              : "'' AS adifMode";
      String adifSubmodeExpression =
          hasColumn(database, "operator_qsos", "adifSubmode")
              ? "adifSubmode"
              : "'' AS adifSubmode";
      // loggedBand falls back to the band column under the loggedBand alias, and to an empty
      // literal when neither column exists.
      String loggedBandExpression =
          hasColumn(database, "operator_qsos", "loggedBand")
              ? "loggedBand"
              : (hasColumn(database, "operator_qsos", "band")
                  ? "band AS loggedBand"
                  : "'' AS loggedBand");
      try (Cursor qsoCursor =
          database.rawQuery(
              "SELECT id, importIdentity, callsign, qsoStartMillis, qsoEndMillis, mode, "
                  + bandExpression
                  + ", frequencyHz, gridSquare, myGridSquare, rstSent, rstReceived, "
                  + contactStateExpression
                  + ", "
                  + contactCountryExpression
                  + ", "
                  + contactDxccExpression
                  + ", "
                  + contactCountyExpression
                  + ", "
                  + "stationCallsign, theirPotaPark, theirPotaActivator, activityKind, "
                  + "activitySessionId, myActivityReference, myPotaLocation, theirSotaSummit, "
                  + "theirPotaLocation, theirSotaActivator, "
                  + "includePotaReferenceInComment, "
                  + importedExpression
                  + ", "
                  + contactEstablishedExpression
                  + ", "
                  + contactTimeSourceExpression
                  + ", "
                  + adifModeExpression
                  + ", "
                  + adifSubmodeExpression
                  + ", "
                  + loggedBandExpression
                  + " FROM operator_qsos",
              null)) {
        while (qsoCursor.moveToNext()) {
          String id = getStringOrEmpty(qsoCursor, "id");
          String importIdentity = getStringOrEmpty(qsoCursor, "importIdentity");
          String callsign = getStringOrEmpty(qsoCursor, "callsign");
          long startMillis = qsoCursor.getLong(qsoCursor.getColumnIndexOrThrow("qsoStartMillis"));
          long endMillis = qsoCursor.getLong(qsoCursor.getColumnIndexOrThrow("qsoEndMillis"));
          String mode = getStringOrEmpty(qsoCursor, "mode");
          String band = getStringOrEmpty(qsoCursor, "band");
          // An empty band is derived from the frequency; a frequency Band.fromFrequency does not
          // recognize leaves it empty.
          if (band.isEmpty()) {
            Band legacyBand =
                Band.fromFrequency(qsoCursor.getLong(qsoCursor.getColumnIndexOrThrow("frequencyHz")));
            band = legacyBand == null ? "" : legacyBand.name();
          }
          long frequencyHz =
              qsoCursor.getLong(qsoCursor.getColumnIndexOrThrow("frequencyHz"));
          String gridSquare = getStringOrEmpty(qsoCursor, "gridSquare");
          String myGridSquare = getStringOrEmpty(qsoCursor, "myGridSquare");
          String rstSent = getStringOrEmpty(qsoCursor, "rstSent");
          String rstReceived = getStringOrEmpty(qsoCursor, "rstReceived");
          String contactState = getStringOrEmpty(qsoCursor, "contactState");
          String contactCountry = getStringOrEmpty(qsoCursor, "contactCountry");
          String contactDxcc = getStringOrEmpty(qsoCursor, "contactDxcc");
          String stationCallsign = getStringOrEmpty(qsoCursor, "stationCallsign");
          String theirPotaPark = getStringOrEmpty(qsoCursor, "theirPotaPark");
          boolean theirPotaActivator = getBoolean(qsoCursor, "theirPotaActivator");
          String activityKind = getStringOrEmpty(qsoCursor, "activityKind");
          String activitySessionId = getStringOrEmpty(qsoCursor, "activitySessionId");
          String myActivityReference = getStringOrEmpty(qsoCursor, "myActivityReference");
          String myPotaLocation = getStringOrEmpty(qsoCursor, "myPotaLocation");
          String theirSotaSummit = getStringOrEmpty(qsoCursor, "theirSotaSummit");
          String theirPotaLocation = getStringOrEmpty(qsoCursor, "theirPotaLocation");
          boolean theirSotaActivator = getBoolean(qsoCursor, "theirSotaActivator");
          boolean includePotaReferenceInComment =
              getBoolean(qsoCursor, "includePotaReferenceInComment");
          boolean imported = getBoolean(qsoCursor, "imported");
          long contactEstablishedMillis =
              qsoCursor.getLong(qsoCursor.getColumnIndexOrThrow("contactEstablishedMillis"));
          String contactTimeSource = getStringOrEmpty(qsoCursor, "contactTimeSource");
          String adifMode = getStringOrEmpty(qsoCursor, "adifMode");
          String adifSubmode = getStringOrEmpty(qsoCursor, "adifSubmode");
          String loggedBand;
          // loggedBand is kept only for rows that have an ADIF mode. The text becomes a band label
          // by enum name first, then through Band.parse, and otherwise is trimmed and upper-cased,
          // so an unrecognized value " abc " becomes ABC.
          if (getStringOrEmpty(qsoCursor, "adifMode").isEmpty()) {
            loggedBand = "";
          } else {
            loggedBand = getStringOrEmpty(qsoCursor, "loggedBand");
            try {
              loggedBand = Band.valueOf(loggedBand).label;
            } catch (IllegalArgumentException e) {
              Band parsed = Band.parse(loggedBand);
              loggedBand =
                  parsed == null ? loggedBand.trim().toUpperCase(Locale.US) : parsed.label;
            }
          }
          String contactCounty = getStringOrEmpty(qsoCursor, "contactCounty");
          rows.add(
              new StoredQso(
                  id,
                  importIdentity,
                  callsign,
                  startMillis,
                  endMillis,
                  mode,
                  band,
                  frequencyHz,
                  gridSquare,
                  myGridSquare,
                  rstSent,
                  rstReceived,
                  contactState,
                  contactCountry,
                  contactDxcc,
                  stationCallsign,
                  theirPotaPark,
                  theirPotaActivator,
                  activityKind,
                  activitySessionId,
                  myActivityReference,
                  myPotaLocation,
                  theirSotaSummit,
                  theirPotaLocation,
                  theirSotaActivator,
                  includePotaReferenceInComment,
                  imported,
                  0L,
                  contactEstablishedMillis,
                  contactTimeSource,
                  adifMode,
                  adifSubmode,
                  loggedBand,
                  contactCounty));
        }
      }
      ArrayList activationReferences = new ArrayList();
      boolean hasTable;
      try (Cursor tableExists =
          database.rawQuery(
              "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
              new String[] {"operator_activation_references"})) {
        hasTable = tableExists.moveToFirst();
      }
      // When the activation reference table is absent, references are derived from each session's
      // own activation.
      if (hasTable) {
        try (Cursor referenceCursor =
            database.rawQuery(
                "SELECT activitySessionId, programId, reference, name, latitude, longitude, "
                    + "jurisdiction, verification, provenance, origin, ordinal, isPrimary "
                    + "FROM operator_activation_references",
                null)) {
          while (referenceCursor.moveToNext()) {
            String activityId = getStringOrEmpty(referenceCursor, "activitySessionId");
            String programId = getStringOrEmpty(referenceCursor, "programId");
            String reference = getStringOrEmpty(referenceCursor, "reference");
            String name = getStringOrEmpty(referenceCursor, "name");
            int latitudeColumn = referenceCursor.getColumnIndexOrThrow("latitude");
            Double latitude =
                referenceCursor.isNull(latitudeColumn)
                    ? null
                    : Double.valueOf(referenceCursor.getDouble(latitudeColumn));
            int longitudeColumn = referenceCursor.getColumnIndexOrThrow("longitude");
            Double longitude =
                referenceCursor.isNull(longitudeColumn)
                    ? null
                    : Double.valueOf(referenceCursor.getDouble(longitudeColumn));
            String jurisdiction = getStringOrEmpty(referenceCursor, "jurisdiction");
            String verification = getStringOrEmpty(referenceCursor, "verification");
            String provenance = getStringOrEmpty(referenceCursor, "provenance");
            String origin = getStringOrEmpty(referenceCursor, "origin");
            int ordinal =
                (int) referenceCursor.getLong(referenceCursor.getColumnIndexOrThrow("ordinal"));
            boolean primary = getBoolean(referenceCursor, "isPrimary");
            activationReferences.add(
                new OperatorActivationReference(
                    activityId,
                    programId,
                    reference,
                    name,
                    latitude,
                    longitude,
                    jurisdiction,
                    verification,
                    provenance,
                    origin,
                    ordinal,
                    primary));
          }
        }
      } else {
        for (Object item : activities) {
          OperatorActivitySession activity = (OperatorActivitySession) item;
          activationReferences.addAll(
              OperatorActivationReference.fromActivation(activity.toActivation()));
        }
      }
      ArrayList qsoActivityReferences = new ArrayList();
      try (Cursor tableExists =
          database.rawQuery(
              "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
              new String[] {"operator_qso_activity_references"})) {
        hasTable = tableExists.moveToFirst();
      }
      if (hasTable) {
        try (Cursor referenceCursor =
            database.rawQuery(
                "SELECT qsoRecordId, side, programId, reference, name, jurisdiction, ordinal "
                    + "FROM operator_qso_activity_references",
                null)) {
          while (referenceCursor.moveToNext()) {
            String qsoRecordId =
                getStringOrEmpty(referenceCursor, "qsoRecordId");
            String side = getStringOrEmpty(referenceCursor, "side");
            String programId =
                getStringOrEmpty(referenceCursor, "programId");
            String reference =
                getStringOrEmpty(referenceCursor, "reference");
            String name = getStringOrEmpty(referenceCursor, "name");
            String jurisdiction =
                getStringOrEmpty(referenceCursor, "jurisdiction");
            int ordinal =
                (int)
                    referenceCursor.getLong(
                        referenceCursor.getColumnIndexOrThrow("ordinal"));
            qsoActivityReferences.add(
                new QsoReference(
                    qsoRecordId,
                    side,
                    programId,
                    reference,
                    name,
                    jurisdiction,
                    ordinal));
          }
        }
      } else {
        // Without the QSO reference table, references are derived from each stored QSO's record.
        for (Object item : rows) {
          StoredQso qso = (StoredQso) item;
          qsoActivityReferences.addAll(
              QsoReference.fromRecord(qso.toRecord()));
        }
      }
      return new ActivityStateHolder(
          activities, rows, activationReferences, qsoActivityReferences, 23);
    } catch (RuntimeException error) {
      throw sneakyThrow(new IOException("SQLite backup rows could not be read.", error));
    } finally {
      if (database != null) {
        database.close();
      }
    }
  }

  /**
   * Fails when the table has more than maximumRows rows, then sums the byte length of the listed
   * columns over all rows and fails above 67,108,864 bytes (64 MiB). NULLs count as 0 through
   * COALESCE, and an empty table sums to 0. For fields a and b the query is SELECT
   * COALESCE(SUM(COALESCE(LENGTH(CAST(a AS BLOB)),0)+COALESCE(LENGTH(CAST(b AS BLOB)),0)),0) FROM
   * t.
   */
  public static void checkRowLimit(
      SQLiteDatabase source, String table, long maximumRows, String[] fields) throws IOException {
    long rows = queryLong(source, "SELECT COUNT(*) FROM ".concat(table));
    if (rows > maximumRows) {
      Failures.fail(
          CodeUtils.concat("SQLite backup contains too many ", table, " rows."));
      return;
    }
    StringBuilder query = new StringBuilder();
    query.append("SELECT COALESCE(SUM(");
    int columnIndex = 0;
    while (columnIndex < fields.length) {
      if (columnIndex > 0) {
        query.append('+');
      }
      query.append("COALESCE(LENGTH(CAST(");
      query.append(fields[columnIndex]);
      query.append(" AS BLOB)),0)");
      columnIndex++;
    }
    query.append("),0) FROM ").append(table);
    if (queryLong(source, query.toString()) > 67_108_864L) {
      Failures.fail(
          CodeUtils.concat("SQLite backup contains excessive ", table, " text."));
    }
  }

  public static void checkColumns(
      SQLiteDatabase source,
      String table,
      String[][] expectedColumns) {
    LinkedHashMap columns = new LinkedHashMap();
    try (Cursor metadata = source.rawQuery("PRAGMA table_info(" + table + ")", null)) {
      int nameIndex = metadata.getColumnIndexOrThrow("name");
      int typeIndex = metadata.getColumnIndexOrThrow("type");
      while (metadata.moveToNext()) {
        columns.put(metadata.getString(nameIndex), metadata.getString(typeIndex));
      }
    }
    int expectedIndex = 0;
    while (expectedIndex < expectedColumns.length) {
      String actualType =
          (String) columns.get(expectedColumns[expectedIndex][0]);
      if (actualType == null
          || !expectedColumns[expectedIndex][1].equalsIgnoreCase(actualType)) {
        Failures.fail(
            CodeUtils.appendTwo(
                CodeUtils.builderOf("SQLite backup has an incompatible ", table, "."),
                expectedColumns[expectedIndex][0],
                " column."));
        return;
      }
      expectedIndex++;
    }
  }

  /**
   * Checks each listed column separately with MAX(LENGTH(...)), which counts characters for text
   * values; an empty table gives 0 through COALESCE. The first column over maximumCharacters
   * throws, naming table and column.
   */
  public static void checkFieldLengths(
      SQLiteDatabase source,
      String table,
      long maximumCharacters,
      String[] fields) throws IOException {
    int index = 0;
    while (index < fields.length) {
      long longest =
          queryLong(
              source,
              "SELECT COALESCE(MAX(LENGTH("
                  + fields[index]
                  + ")),0) FROM "
                  + table);
      if (longest > maximumCharacters) {
        throw new IOException(
            "SQLite backup contains an oversized " + table + "." + fields[index] + " field.");
      }
      index++;
    }
  }

  /**
   * Requires a real table: the first query checks that it exists, the second that its stored SQL
   * starts with CREATE TABLE after trimming and upper-casing, so a virtual table, whose SQL starts
   * CREATE VIRTUAL TABLE, is rejected. A null definition counts as empty and fails too.
   */
  public static void requireTable(SQLiteDatabase source, String table) throws IOException {
    try (Cursor tableCursor =
        source.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            new String[] {table})) {
      if (!tableCursor.moveToFirst()) {
        throw new IOException("SQLite backup is missing required table " + table + ".");
      }
    }
    try (Cursor tableCursor =
        source.rawQuery(
            "SELECT sql FROM sqlite_master WHERE type='table' AND name=?",
            new String[] {table})) {
      if (!tableCursor.moveToFirst()) {
        throw new IOException("SQLite backup is missing required table " + table + ".");
      }
      String definition = tableCursor.getString(0);
      String normalizedDefinition =
          definition == null ? "" : definition.trim().toUpperCase(Locale.ROOT);
      if (!normalizedDefinition.startsWith("CREATE TABLE")) {
        throw new IOException("SQLite backup uses an unsupported " + table + " table type.");
      }
    }
  }

  public static long queryLong(
      SQLiteDatabase source, String query) throws IOException {
    try (Cursor cursor = source.rawQuery(query, null)) {
      if (cursor.moveToFirst()) {
        return cursor.getLong(0);
      }
      throw new IOException("SQLite backup query failed.");
    }
  }

  /**
   * SQL NULL reads as an empty string, so callers can compare text without null checks.
   */
  public static String getStringOrEmpty(Cursor rows, String column) {
    String value = rows.getString(rows.getColumnIndexOrThrow(column));
    return value == null ? "" : value;
  }

  /**
   * Cross-checks rows loaded by readBackup and fails on the first invalid one, in four passes:
   * activity sessions, activation references, QSOs, then QSO references. Each later pass accepts a
   * row only if its owner passed an earlier pass, through the activityIds and qsoIds sets.
   */
  public static void verifyMigration(ActivityStateHolder backup) {
    ArrayList qsoActivityReferences = (ArrayList) backup.qsoReferences;
    LinkedHashSet activityIds = new LinkedHashSet();
    LinkedHashMap activityById = new LinkedHashMap();
    for (Object item : (ArrayList) backup.activities) {
      OperatorActivitySession activity = (OperatorActivitySession) item;
      String kind = activity.kind;
      long endedAt = activity.endedAtMillis;
      long startedAt = activity.startedAtMillis;
      String reference = activity.reference;
      String id = activity.id;
      // The stored kind must name an ActivityKind constant exactly; a null kind also fails.
      try {
        ActivityKind.valueOf(kind);
      } catch (IllegalArgumentException | NullPointerException e) {
        Failures.failWith(
            "SQLite backup contains an invalid activity kind.",
            e);
        return;
      }
      Activation record = activity.toActivation();
      ProgramId program = null;
      try {
        program = ProgramId.of(activity.primaryProgramId);
      } catch (IllegalArgumentException ignored) {
      }
      // A session whose primaryProgramId does not parse must be the plain log: id NORMAL, empty
      // reference, zero start and end. A structured session needs a non-empty id, a positive
      // start, an end of 0 or not before the start, and at least one parsable reference; a start
      // of 1,000 with an end of 500 fails.
      boolean structuredActivation = program != null;
      boolean normalLogValid =
          structuredActivation
              || ("NORMAL".equals(id)
                  && reference.isEmpty()
                  && startedAt == 0L
                  && endedAt == 0L);
      boolean structuredValid =
          !structuredActivation
              || (!id.isEmpty()
                  && startedAt > 0L
                  && (endedAt == 0L || endedAt >= startedAt)
                  && !OperatorUtils.parseReferences(reference).isEmpty());
      // The session must also round-trip through toActivation with the same id, kind name,
      // reference and active flag, and its id must not repeat.
      if (!id.equals(record.id)
          || !activity.kind.equals(record.kind.name())
          || !reference.equals(record.reference)
          || activity.active != record.isActive()
          || !normalLogValid
          || !structuredValid
          || !activityIds.add(id)) {
        Failures.fail(
            "SQLite backup contains an invalid activity row.");
        return;
      }
      activityById.put(id, activity);
    }
    for (Object item : (ArrayList) backup.activationReferences) {
      OperatorActivationReference reference = (OperatorActivationReference) item;
      String activitySessionId = reference.activitySessionId;
      String referenceValue = reference.reference;
      // An activation reference is accepted only for a known session, a parsable program, a
      // non-empty reference, text fields of at most 1,024 characters, a non-negative ordinal and a
      // parsable verification value.
      if (activityIds.contains(activitySessionId)) {
        ProgramId program = null;
        try {
          program = ProgramId.of(reference.programId);
        } catch (IllegalArgumentException ignored) {
        }
        if (program != null
            && !referenceValue.isEmpty()
            && referenceValue.length() <= 1024
            && reference.name.length() <= 1024
            && reference.jurisdiction.length() <= 1024
            && reference.provenance.length() <= 1024
            && reference.ordinal >= 0
            && reference.parsedVerification() != null) {
          continue;
        }
      }
      Failures.fail(
          "SQLite backup contains an invalid activation-reference row.");
      return;
    }
    LinkedHashSet qsoIds = new LinkedHashSet();
    for (Object item : (ArrayList) backup.qsos) {
      StoredQso qso = (StoredQso) item;
      ArrayList mine = new ArrayList();
      ArrayList theirs = new ArrayList();
      // References for this QSO are found by scanning the whole list, so this pass makes QSO count
      // times reference count comparisons.
      for (Object referenceItem : qsoActivityReferences) {
        QsoReference reference = (QsoReference) referenceItem;
        if (!qso.id.equals(reference.qsoRecordId)) {
          continue;
        }
        QsoActivityReference value = reference.toActivityReference();
        if (value == null) {
          continue;
        }
        if (value.side == 1) {
          mine.add(value);
        } else {
          theirs.add(value);
        }
      }
      String activitySessionId = qso.activitySessionId;
      String adifSubmode = qso.adifSubmode;
      String adifMode = qso.adifMode;
      String id = qso.id;
      String activityKind = qso.activityKind;
      OperatorActivitySession activity = (OperatorActivitySession) activityById.get(activitySessionId);
      ProgramId expected = null;
      if (activity != null) {
        try {
          expected = ProgramId.of(activity.primaryProgramId);
        } catch (IllegalArgumentException ignored) {
          expected = null;
        }
      }
      QsoRecord2 legacy;
      try {
        legacy = qso.toRecord();
      } catch (RuntimeException e) {
        Failures.failWith("SQLite backup contains an invalid QSO row.", e);
        return;
      }
      // The row is rebuilt the way buildQsoRecord would, with the program id taken from the owning
      // session, and each stored column must then equal the rebuilt record's value.
      QsoRecord2 structured = legacy.withActivity(
              expected,
              activitySessionId,
              mine.isEmpty() ? legacy.myReferences : mine,
              theirs.isEmpty() ? legacy.theirReferences : theirs);
      String structuredSessionId = structured.activitySessionId;
      AdifMode structuredAdif = structured.adifMode;
      try {
        ActivityKind.valueOf(activityKind);
      } catch (IllegalArgumentException | NullPointerException e) {
        Failures.failWith(
            "SQLite backup contains an invalid activity kind.",
            e);
        return;
      }
      if (id.equals(structured.id)
          && qso.importIdentity.equals(structured.importIdentity())
          && qso.partner.equals(structured.callsign)
          && qso.startMillis == structured.startMillis
          && qso.endMillis == structured.endMillis
          && qso.contactEstablishedMillis == structured.contactEstablishedMillis
          && qso.loggedBand.equals(String.valueOf(structured.loggedBand))
          && qso.mode.equals(structured.mode.name())) {
        Band parsedBand = Band.parse(structured.bandLabel());
        // An empty ADIF mode or submode is accepted as is; otherwise it must match the rebuilt
        // record's ADIF values. The session id must belong to a session that passed the first
        // pass, and CallsignFormatter.validate must report no problems.
        if (qso.band.equals(parsedBand == null ? structured.bandLabel() : parsedBand.name())
            && qso.contactTimeSource.equals(structured.contactTimeSource)
            && (adifMode.isEmpty() || adifMode.equals(structuredAdif.mode))
            && (adifSubmode.isEmpty() || adifSubmode.equals(structuredAdif.submode))
            && qso.gridSquare.equals(structured.gridSquare)
            && qso.myGridSquare.equals(structured.myGridSquare)
            && qso.exchangeSent.equals(structured.rstSent)
            && qso.exchangeReceived.equals(structured.rstReceived)
            && qso.contactState.equals(structured.contactState)
            && qso.contactCountry.equals(structured.contactCountry)
            && qso.contactDxcc.equals(structured.contactDxcc)
            && qso.contactCounty.equals(structured.contactCounty)
            && qso.stationCallsign.equals(structured.stationCallsign)
            && qso.theirPotaPark.equals(structured.theirPotaPark)
            && qso.theirPotaActivator == structured.theirPotaActivator
            && activityKind.equals(structured.activityKind.name())
            && activitySessionId.equals(structuredSessionId)
            && qso.myActivityReference.equals(structured.myActivityReference)
            && qso.myPotaLocation.equals(structured.myPotaLocation)
            && qso.theirSotaSummit.equals(structured.theirSotaSummit)
            && qso.theirPotaLocation.equals(structured.theirPotaLocation)
            && qso.theirSotaActivator == structured.theirSotaActivator
            && qso.includePotaReferenceInComment == structured.includePotaReferenceInComment
            && activityIds.contains(structuredSessionId)
            && CallsignFormatter.validate(structured, 0L).isEmpty()) {
          qsoIds.add(id);
          continue;
        }
      }
      Failures.fail(
          "SQLite backup contains an invalid QSO row.");
      return;
    }
    for (Object item : qsoActivityReferences) {
      QsoReference reference = (QsoReference) item;
      String qsoRecordId = reference.qsoRecordId;
      String referenceValue = reference.reference;
      String side = reference.side;
      // A QSO reference needs a QSO that passed, side MY or THEIR, a parsable program, a non-empty
      // reference, text of at most 1,024 characters and a non-negative ordinal.
      if (qsoIds.contains(qsoRecordId) && ("MY".equals(side) || "THEIR".equals(side))) {
        ProgramId program = null;
        try {
          program = ProgramId.of(reference.programId);
        } catch (IllegalArgumentException ignored) {
        }
        if (program != null
            && !referenceValue.isEmpty()
            && referenceValue.length() <= 1024
            && reference.name.length() <= 1024
            && reference.jurisdiction.length() <= 1024
            && reference.ordinal >= 0) {
          continue;
        }
      }
      Failures.fail(
          "SQLite backup contains an invalid QSO activation-reference row.");
      return;
    }
  }

  /**
   * Opens the file read-only, requires quick_check to return ok and an operator_qsos table to
   * exist, and turns open or query runtime errors into IOException. The connection is closed
   * whether the checks pass or not.
   */
  public static void verifyBackup(File source) throws IOException {
    SQLiteDatabase database;
    try {
      database = openReadOnly(source);
    } catch (RuntimeException error) {
      throw new IOException("SQLite backup could not be verified.", error);
    }
    try {
      try (Cursor quickCheck = database.rawQuery("PRAGMA quick_check", null)) {
        if (!quickCheck.moveToFirst()
            || !"ok".equalsIgnoreCase(quickCheck.getString(0))) {
          throw new IOException("SQLite backup integrity verification failed.");
        }
      }
      try (Cursor tableCheck =
          database.rawQuery(
              "SELECT 1 FROM sqlite_master WHERE type='table' AND name='operator_qsos'",
              null)) {
        if (!tableCheck.moveToFirst()) {
          throw new IOException("SQLite backup does not contain operator QSO data.");
        }
      }
    } catch (RuntimeException error) {
      throw new IOException("SQLite backup could not be verified.", error);
    } finally {
      database.close();
    }
  }

  /**
   * Validates a backup before it is read: verifyBackup runs first, then the file is reopened
   * read-only and user_version must lie between 2 and 31, so 1 and 32 are rejected. Base tables
   * and columns are always checked; further columns, tables and limits apply from the versions
   * that introduced them, so a version 12 file gets the groups for 5, 6, 9 and 12 but not 13 or
   * later. Runtime errors become IOException, and every error is rethrown unchecked.
   */
  public static void checkSchemaVersion(File source) {
    try {
      verifyBackup(source);
      SQLiteDatabase database = null;
      try {
        database = openReadOnly(source);
        long version = queryLong(database, "PRAGMA user_version");
        if (version < 2 || version > 31) {
          throw new IOException("SQLite backup has an unsupported schema version.");
        }

        requireTable(database, "operator_activity_sessions");
        requireTable(database, "operator_qsos");

        checkColumns(
            database,
            "operator_activity_sessions",
            new String[][] {
              {"id", "TEXT"},
              {"kind", "TEXT"},
              {"reference", "TEXT"},
              {"startedAtMillis", "INTEGER"},
              {"endedAtMillis", "INTEGER"},
              {"active", "INTEGER"},
              {"includePotaReferenceInComment", "INTEGER"},
              {"imported", "INTEGER"}
            });
        checkColumns(
            database,
            "operator_qsos",
            new String[][] {
              {"id", "TEXT"},
              {"importIdentity", "TEXT"},
              {"callsign", "TEXT"},
              {"qsoStartMillis", "INTEGER"},
              {"qsoEndMillis", "INTEGER"},
              {"mode", "TEXT"},
              {"band", "TEXT"},
              {"frequencyHz", "INTEGER"},
              {"gridSquare", "TEXT"},
              {"myGridSquare", "TEXT"},
              {"rstSent", "TEXT"},
              {"rstReceived", "TEXT"},
              {"stationCallsign", "TEXT"},
              {"theirPotaPark", "TEXT"},
              {"theirPotaActivator", "INTEGER"},
              {"activityKind", "TEXT"},
              {"activitySessionId", "TEXT"},
              {"myActivityReference", "TEXT"},
              {"myPotaLocation", "TEXT"},
              {"theirSotaSummit", "TEXT"},
              {"theirPotaLocation", "TEXT"},
              {"theirSotaActivator", "INTEGER"},
              {"includePotaReferenceInComment", "INTEGER"}
            });
        if (version >= 5) {
          checkColumns(
              database,
              "operator_activity_sessions",
              new String[][] {
                {"qrzLogbookEnabled", "INTEGER"},
                {"qrzLogbookSelectionSet", "INTEGER"}
              });
          checkColumns(database, "operator_qsos", new String[][] {{"imported", "INTEGER"}});
        }
        if (version >= 13) {
          checkColumns(
              database,
              "operator_activity_sessions",
              new String[][] {{"clubLogEnabled", "INTEGER"}, {"lotwEnabled", "INTEGER"}});
        }
        if (version >= 14) {
          requireTable(database, "lotw_sync");
          checkColumns(
              database,
              "lotw_sync",
              new String[][] {
                {"qsoRecordId", "TEXT"},
                {"stationCallsign", "TEXT"},
                {"state", "TEXT"},
                {"message", "TEXT"},
                {"qsoStartMillis", "INTEGER"},
                {"updatedAtMillis", "INTEGER"},
                {"attemptCount", "INTEGER"}
              });
          // lotw_sync is limited to 100,000 rows and 64 MiB of text across its listed columns.
          checkRowLimit(
              database,
              "lotw_sync",
              100_000,
              new String[] {"qsoRecordId", "stationCallsign", "state", "message"});
        }
        if (version >= 6) {
          checkColumns(
              database, "operator_activity_sessions", new String[][] {{"primaryProgramId", "TEXT"}});
          requireTable(database, "operator_activation_references");
          requireTable(database, "operator_qso_activity_references");
          checkColumns(
              database,
              "operator_activation_references",
              new String[][] {
                {"activitySessionId", "TEXT"},
                {"programId", "TEXT"},
                {"reference", "TEXT"},
                {"name", "TEXT"},
                {"latitude", "REAL"},
                {"longitude", "REAL"},
                {"jurisdiction", "TEXT"},
                {"verification", "TEXT"},
                {"provenance", "TEXT"},
                {"origin", "TEXT"},
                {"ordinal", "INTEGER"},
                {"isPrimary", "INTEGER"}
              });
          checkColumns(
              database,
              "operator_qso_activity_references",
              new String[][] {
                {"qsoRecordId", "TEXT"},
                {"side", "TEXT"},
                {"programId", "TEXT"},
                {"reference", "TEXT"},
                {"name", "TEXT"},
                {"jurisdiction", "TEXT"},
                {"ordinal", "INTEGER"}
              });
          // Each reference table allows up to 1,600,000 rows, and each listed text column at most
          // 1,024 characters.
          checkRowLimit(
              database,
              "operator_activation_references",
              1_600_000,
              new String[] {
                "activitySessionId",
                "programId",
                "reference",
                "name",
                "jurisdiction",
                "verification",
                "provenance",
                "origin"
              });
          checkRowLimit(
              database,
              "operator_qso_activity_references",
              1_600_000,
              new String[] {"qsoRecordId", "side", "programId", "reference", "name", "jurisdiction"});
          checkFieldLengths(
              database,
              "operator_activation_references",
              1_024,
              new String[] {
                "activitySessionId",
                "programId",
                "reference",
                "name",
                "jurisdiction",
                "verification",
                "provenance",
                "origin"
              });
          checkFieldLengths(
              database,
              "operator_qso_activity_references",
              1_024,
              new String[] {"qsoRecordId", "side", "programId", "reference", "name", "jurisdiction"});
        }
        if (version >= 9) {
          checkColumns(
              database,
              "operator_qsos",
              new String[][] {
                {"contactState", "TEXT"},
                {"contactCountry", "TEXT"},
                {"contactDxcc", "TEXT"}
              });
        }
        if (version >= 12) {
          checkColumns(
              database,
              "operator_qsos",
              new String[][] {
                {"contactEstablishedMillis", "INTEGER"}, {"contactTimeSource", "TEXT"}
              });
        }
        if (version >= 19) {
          checkColumns(
              database,
              "operator_qsos",
              new String[][] {{"adifMode", "TEXT"}, {"adifSubmode", "TEXT"}});
          checkFieldLengths(database, "operator_qsos", 1_024, new String[] {"adifMode", "adifSubmode"});
        }
        if (version >= 20) {
          checkColumns(database, "operator_qsos", new String[][] {{"loggedBand", "TEXT"}});
          checkFieldLengths(database, "operator_qsos", 1_024, new String[] {"loggedBand"});
        }
        if (version >= 23) {
          checkColumns(database, "operator_qsos", new String[][] {{"contactCounty", "TEXT"}});
          checkRowLimit(database, "operator_qsos", 100_000, new String[] {"contactCounty"});
          checkFieldLengths(database, "operator_qsos", 1_024, new String[] {"contactCounty"});
        }
        if (version >= 26) {
          requireTable(database, "operator_qso_timelines");
          checkColumns(
              database,
              "operator_qso_timelines",
              new String[][] {
                {"qsoRecordId", "TEXT"},
                {"transactionId", "TEXT"},
                {"eventsJson", "TEXT"},
                {"capturedAtMillis", "INTEGER"}
              });
          checkRowLimit(
              database,
              "operator_qso_timelines",
              100_000,
              new String[] {"qsoRecordId", "transactionId", "eventsJson"});
          // 32,000 × 4 lets eventsJson reach 128,000 characters.
          checkFieldLengths(database, "operator_qso_timelines", 32_000L * 4L, new String[] {"eventsJson"});
        }
        if (version >= 28) {
          checkColumns(database, "operator_qso_timelines", new String[][] {{"status", "TEXT"}});
          checkFieldLengths(database, "operator_qso_timelines", 16, new String[] {"status"});
        }
        if (version >= 29) {
          checkColumns(database, "operator_qso_timelines", new String[][] {{"recoveryAttempts", "INTEGER"}});
        }
        if (version >= 31) {
          requireTable(database, "qso_service_events");
          checkColumns(database, "qso_service_events", new String[][] {{"id", "INTEGER"}, {"qsoRecordId", "TEXT"}, {"service", "TEXT"}, {"atMillis", "INTEGER"}, {"state", "TEXT"}, {"reason", "TEXT"}, {"attemptCount", "INTEGER"}});
          // 100,000 × 24 × 4 gives a limit of 9,600,000 service event rows; service, state and
          // reason are capped at 64 characters.
          checkRowLimit(database, "qso_service_events", 100_000L * 24L * 4L, new String[] {"qsoRecordId", "service", "state", "reason"});
          checkFieldLengths(database, "qso_service_events", 64, new String[] {"service", "state", "reason"});
        }
        // Sessions and QSOs are capped at 100,000 rows; each checkRowLimit call on operator_qsos
        // applies its own 64 MiB budget to its own column set.
        checkRowLimit(
            database,
            "operator_activity_sessions",
            100_000,
            new String[] {"id", "kind", "reference"});
        checkRowLimit(
            database,
            "operator_qsos",
            100_000,
            new String[] {
              "id",
              "importIdentity",
              "callsign",
              "mode",
              "band",
              "gridSquare",
              "myGridSquare",
              "rstSent",
              "rstReceived",
              "stationCallsign",
              "theirPotaPark",
              "activityKind",
              "activitySessionId",
              "myActivityReference",
              "myPotaLocation",
              "theirSotaSummit",
              "theirPotaLocation"
            });
        // 256 × 1,024 lets ids and import identities reach 262,144 characters; callsigns are
        // capped at 64.
        checkFieldLengths(
            database, "operator_activity_sessions", 256L * 1_024L, new String[] {"id"});
        checkFieldLengths(
            database, "operator_activity_sessions", 1_024, new String[] {"kind", "reference"});
        checkFieldLengths(
            database,
            "operator_qsos",
            256L * 1_024L,
            new String[] {"id", "importIdentity"});
        checkFieldLengths(
            database, "operator_qsos", 64, new String[] {"callsign"});
        checkFieldLengths(
            database,
            "operator_qsos",
            1_024,
            new String[] {
              "mode",
              "band",
              "gridSquare",
              "myGridSquare",
              "rstSent",
              "rstReceived",
              "stationCallsign",
              "theirPotaPark",
              "activityKind",
              "activitySessionId",
              "myActivityReference",
              "myPotaLocation",
              "theirSotaSummit",
              "theirPotaLocation"
            });
        if (version >= 9) {
          checkRowLimit(
              database,
              "operator_qsos",
              100_000,
              new String[] {"contactState", "contactCountry", "contactDxcc"});
          checkFieldLengths(
              database,
              "operator_qsos",
              1_024,
              new String[] {"contactState", "contactCountry", "contactDxcc"});
        }
      } catch (RuntimeException error) {
        throw new IOException("SQLite backup restore boundaries could not be verified.", error);
      } finally {
        if (database != null) {
          database.close();
        }
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Finds local QSOs that could match a candidate and lets classifyMatch decide the status. The
   * start time is cut to its whole second and rows starting in that second are read, so 12,345,678
   * ms queries from 12,345,000 up to but excluding 12,346,000. A stored row with the candidate's
   * id that starts outside that second is added too, so an id collision is seen even when the
   * times differ.
   */
  public final QsoLoadResult findMatches(QsoRecord2 candidate) {
    long candidateTime = candidate.startMillis;
    long start = candidateTime - candidateTime % 1_000L;
    ArrayList matches = new ArrayList();
    long end = start + 1_000L;
    for (StoredQso storedOperatorQso : (List<StoredQso>) qsoDao.qsosBetween(start, end)) {
      matches.add(storedOperatorQso.toRecord());
    }
    StoredQso existing =
        qsoDao.findById(candidate.id);
    if (existing != null && (existing.startMillis < start || existing.startMillis >= end)) {
      matches.add(existing.toRecord());
    }
    return OperatorUtils.classifyMatch(candidate, matches);
  }

  /**
   * Inserts a record unless its import identity is already stored, returning status 1 with the
   * given record on insert and status 2 with the stored version otherwise. The owning session is
   * ensured first and the row is stamped with Clock.current. When the insert returns -1 the row is
   * looked up by import identity and then by id; finding neither goes to Failures.failState
   * instead of returning a result.
   */
  public final QsoWriteResult insertQso(QsoRecord2 entry) {
    StoredQso existing =
        qsoDao.findByImportIdentity(entry.importIdentity());
    if (existing != null) {
      return new QsoWriteResult(2, toQsoRecord(existing));
    }
    ensureActivity(entry, false);
    if (qsoDao.insertQso(
            StoredQso.from(
                entry, false, Clock.current.getAsLong()))
        == -1L) {
      StoredQso current = qsoDao
              .findByImportIdentity(entry.importIdentity());
      if (current == null) {
        current = qsoDao.findById(entry.id);
      }
      if (current != null) {
        return new QsoWriteResult(
            2, toQsoRecord(current));
      }
      Failures.failState("QSO insert did not reach authoritative storage.");
      return null;
    }
    // References are inserted only after the QSO row exists.
    List references = QsoReference.fromRecord(entry);
    if (!references.isEmpty()) {
      qsoDao.insertQsoReferences(references);
    }
    return new QsoWriteResult(1, entry);
  }

  /**
   * Makes sure the session a record belongs to exists. A record without an activity gets the
   * plain-log session from Activation.normal() inserted. A record whose session already exists
   * returns with nothing written, so no references are added to it. Otherwise a session is created
   * from the record with active and all service flags false, the record's start and end as its
   * times and imported as given, then activation references built from the record's own
   * references.
   */
  public final void ensureActivity(QsoRecord2 entry, boolean imported) {
    boolean normalLog = !entry.hasActivity();
    if (normalLog) {
      OperatorActivitySession normalActivity = OperatorActivitySession.fromActivation(Activation.normal());
      DatabaseExecutor.run(
          qsoDao.db, false, true, new ActivityInsertTask(qsoDao, normalActivity, 1));
      return;
    }

    OperatorActivitySession existing = qsoDao.findActivity(entry.activitySessionId);
    if (existing != null) {
      return;
    }

    OperatorActivitySession persisted = new OperatorActivitySession(
        entry.activitySessionId,
        entry.activityKind.name(),
        entry.programId.code,
        entry.myActivityReference,
        entry.startMillis,
        entry.endMillis,
        false,
        entry.includePotaReferenceInComment,
        false,
        false,
        false,
        false,
        imported);
    DatabaseExecutor.run(
        qsoDao.db, false, true, new ActivityInsertTask(qsoDao, persisted, 1));

    ArrayList structuredReferences = new ArrayList();
    for (QsoActivityReference reference : (List<QsoActivityReference>) entry.myReferences) {
      structuredReferences.add(
          ActivityReference.of(reference.order, reference.program, reference.reference));
    }
    Activation activity = new Activation(
        entry.activitySessionId,
        entry.programId,
        structuredReferences,
        entry.startMillis,
        entry.endMillis,
        entry.includePotaReferenceInComment,
        false,
        false);
    List references = OperatorActivationReference.fromActivation(activity);
    if (!references.isEmpty()) {
      DatabaseExecutor.run(
          qsoDao.db, false, true, new DaoListTask(qsoDao, references, 0));
    }
  }

  /**
   * Builds the full record of a stored row with its reference rows and owning session, as
   * loadCommitted does, but without its missing-row checks.
   */
  public final QsoRecord2 toQsoRecord(StoredQso stored) {
    return buildQsoRecord(
        stored,
        (List)
            DatabaseExecutor.run(
                qsoDao.db, true, false, new DaoQueryTask(11, stored.id)),
        qsoDao.findActivity(stored.activitySessionId));
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the original throwable, checked or not, propagates unchanged;
    // callers write throw sneakyThrow(e) so the compiler sees the branch end.
    throw (T) thrown;
  }
}
