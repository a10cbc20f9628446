/*
 * Keeps one catalog database per kind and offers guarded reads and writes over it. Park records
 * are written as a numbered generation: insertSessionRecords validates the list, fills the next id
 * in chunks, then checks the row count and SQLite integrity before finishing the session in a
 * transaction. Readers such as lastSession and lastQsoLogActivity repeat that count and integrity
 * check, and they report an empty result instead of throwing. Every DAO access happens while this
 * repository's lock is held.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import app.belleto.app.PotaCatalogDatabase;
import app.belleto.app.PotaCatalogDatabase_Impl;
import app.belleto.app.SotaCatalogDatabase;
import app.belleto.app.SotaCatalogDatabase_Impl;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Owns a persistent reference catalog. The constructor opens the SOTA summit
 * catalog for kind 1 and the POTA park catalog otherwise; the other methods
 * treat kind 0 as POTA and any other kind as SOTA.
 */
public final class CatalogRepository implements AutoCloseable {
  /**
   * Maximum number of park rows sent in one insert call, so 1,200 records go out as 500, 500 and
   * 200.
   */
  public static final int CHUNK_SIZE = 500;

  public final int kind;
  /**
   * The process-wide database singleton for this kind; isDatabaseIntact runs its check through
   * this handle.
   */
  public final Scheduler database;
  /**
   * The DAO of that database, held as Object and cast to the park or summit DAO type by each
   * method, depending on the path it takes.
   */
  public final Object dao;

  public CatalogRepository(Context context, int kind) {
    this.kind = kind;
    // Both branches use double-checked locking on the database class: the static instance is read
    // again under the class lock so only one thread builds it, and a context is needed only for
    // that first build.
    switch (kind) {
      case 1: {
        SotaCatalogDatabase instance = SotaCatalogDatabase.instance;
        if (instance == null) {
          synchronized (SotaCatalogDatabase.class) {
            instance = SotaCatalogDatabase.instance;
            if (instance == null) {
              if (context == null) {
                throw new IllegalArgumentException("Context is required.");
              }
              // Building from the application context keeps the long-lived singleton off any
              // shorter-lived caller context, and the database runs in write-ahead-logging mode.
              DatabaseBuilder builder = DatabaseFactory.builder(context.getApplicationContext(),
                  SotaCatalogDatabase.class, "sota-summit-catalog.db");
              builder.journalMode = JournalMode.WRITE_AHEAD_LOGGING;
              instance = (SotaCatalogDatabase) builder.build();
              SotaCatalogDatabase.instance = instance;
            }
          }
        }
        this.database = instance;
        dao = instance.sotaDao();
        return;
      }
      default: {
        PotaCatalogDatabase instance = PotaCatalogDatabase.instance;
        if (instance == null) {
          synchronized (PotaCatalogDatabase.class) {
            instance = PotaCatalogDatabase.instance;
            if (instance == null) {
              if (context == null) {
                throw new IllegalArgumentException("Context is required.");
              }
              DatabaseBuilder builder = DatabaseFactory.builder(context.getApplicationContext(),
                  PotaCatalogDatabase.class, "pota-park-catalog.db");
              builder.journalMode = JournalMode.WRITE_AHEAD_LOGGING;
              instance = (PotaCatalogDatabase) builder.build();
              PotaCatalogDatabase.instance = instance;
            }
          }
        }
        this.database = instance;
        dao = instance.catalogDao();
        return;
      }
    }
  }

  public synchronized List loadCurrent() {
    try {
      // Lists the parks of the first stored session record; with no record, or on any failure, the
      // result is an empty list, not an exception.
      LastSessionRecord session = ((LogbookRepository) dao).loadFirstRecord();
      return session == null ? Collections.emptyList()
          : copyParkRecords(((LogbookRepository) dao).listParks(session.id));
    } catch (RuntimeException | LinkageError failure) {
      return Collections.emptyList();
    }
  }

  public synchronized SotaSessionInfo lastSession() {
    try {
      Generation row = ((QsoLogStore) dao).loadLatest();
      // A missing row, or a non-positive id or limit, means there is no usable session, so
      // zero-valued info with empty strings is returned.
      if (row == null || row.id <= 0L || row.limit <= 0) {
        return new SotaSessionInfo(0, 0L, 0L, "", "");
      }
      // The stored row count must equal the recorded limit and quick_check must pass; a session
      // recorded with limit 3 but holding 2 rows is reported as empty.
      if (((QsoLogStore) dao).count(row.id) != row.limit || !isDatabaseIntact()) {
        return new SotaSessionInfo(0, 0L, 0L, "", "");
      }
      return new SotaSessionInfo(row.limit, row.startMillis, row.endMillis,
          row.name, row.label);
    } catch (RuntimeException | LinkageError failure) {
      return new SotaSessionInfo(0, 0L, 0L, "", "");
    }
  }

  public synchronized boolean insertSessionRecords(List records, long startMillis,
      String name, String label) {
    // Rejected input (null, empty, duplicate or identity-less records) gives an empty snapshot, so
    // nothing is written.
    List snapshot = distinctRecords(records);
    if (snapshot.isEmpty()) return false;

    // The new generation id is one past the current maximum.
    long session = (Long) DatabaseExecutor.perform(
        (PotaCatalogDatabase_Impl) ((LogbookRepository) dao).database, true, false,
        new DatabaseQuery3(10));
    // A maximum already at Long.MAX_VALUE cannot be incremented without wrapping, so the insert is
    // refused.
    if (session == Long.MAX_VALUE) return false;
    session++;
    try {
      // Job 8 for the new id runs before any insert; it is the same statement used later to drop a
      // generation that is not kept.
      DatabaseExecutor.perform((PotaCatalogDatabase_Impl) ((LogbookRepository) dao).database, false, true,
          new DatabaseJob(8, session));
      // Each pass turns up to CHUNK_SIZE parks into rows tagged with the new generation and
      // inserts them in one DAO action.
      for (int offset = 0; offset < snapshot.size(); offset += CHUNK_SIZE) {
        int end = Math.min(snapshot.size(), offset + CHUNK_SIZE);
        ArrayList rows = new ArrayList<>(end - offset);
        for (int index = offset; index < end; index++) {
          rows.add(PotaParkRow.from(session, (PotaPark) snapshot.get(index)));
        }
        LogbookRepository parkDao = (LogbookRepository) dao;
        DatabaseExecutor.perform((PotaCatalogDatabase_Impl) parkDao.database, false, true,
            new DaoAction(18, parkDao, rows));
      }
      // SessionFinisher runs in a transaction only when every snapshot row landed and the database
      // passes quick_check; a shortfall discards the generation and returns false.
      if (((LogbookRepository) dao).countParks(session) == snapshot.size() && isDatabaseIntact()) {
        SessionFinisher finisher = new SessionFinisher(this, session, snapshot,
            startMillis, name, label);
        database.runInTransaction(finisher);
        return true;
      }
      DatabaseExecutor.perform((PotaCatalogDatabase_Impl) ((LogbookRepository) dao).database, false, true,
          new DatabaseJob(8, session));
      return false;
    } catch (RuntimeException | LinkageError failure) {
      try {
        // If the active session record already points at the new generation, that generation is
        // kept; otherwise it is discarded so the failed insert leaves no rows behind.
        LastSessionRecord active = ((LogbookRepository) dao).loadFirstRecord();
        if (active == null || active.id != session) {
          DatabaseExecutor.perform((PotaCatalogDatabase_Impl) ((LogbookRepository) dao).database, false,
              true, new DatabaseJob(8, session));
        }
      } catch (RuntimeException | LinkageError ignoredCleanupFailure) {
        // A failed cleanup leaves the unused generation behind.
      }
      return false;
    }
  }

  public synchronized ActivityWindow lastQsoLogActivity() {
    try {
      LastSessionRecord session = ((LogbookRepository) dao).loadFirstRecord();
      // Uses the same validity rules as lastSession, but against the park DAO; an invalid session
      // gives an ActivityWindow flagged false with zero values.
      if (session == null || session.id <= 0L || session.limit <= 0) {
        return new ActivityWindow(false, 0, 0L, 0L, "", "", 1);
      }
      if (((LogbookRepository) dao).countParks(session.id) != session.limit
          || !isDatabaseIntact()) {
        return new ActivityWindow(false, 0, 0L, 0L, "", "", 1);
      }
      long id = session.id;
      try {
        DatabaseExecutor.perform((PotaCatalogDatabase_Impl) ((LogbookRepository) dao).database, false, true,
            new DatabaseJob(6, id));
      } catch (RuntimeException | LinkageError statementFailure) {
        // The verified session is still reported when this statement fails.
      }
      // The window reports the verified limit, times, name and label of the session.
      return new ActivityWindow(true, session.limit, session.startMillis,
          session.endMillis, session.name, session.label, 1);
    } catch (RuntimeException | LinkageError failure) {
      return new ActivityWindow(false, 0, 0L, 0L, "", "", 1);
    }
  }

  /**
   * Turns null into an empty string and trims whitespace, so callers can test for emptiness
   * without null checks; trimmedText behaves the same way.
   */
  public static String text(String value) {
    return value == null ? "" : value.trim();
  }

  public static String trimmedText(String value) {
    return value == null ? "" : value.trim();
  }

  @Override public synchronized void close() {
    // Nothing to release: the catalog databases are process-wide singletons.
  }

  public static List copyParkRecords(List rows) {
    // Null or empty input returns the shared immutable empty list.
    if (rows == null || rows.isEmpty()) return Collections.emptyList();
    ArrayList copy = new ArrayList<>(rows.size());
    // The park query gives its rows as PotaPark, each tagged with its generation.
    for (PotaPark row : (List<PotaPark>) rows) {
      // Null rows are skipped, and each kept row is rebuilt from its reference, name, location and
      // coordinates.
      if (row != null) {
        copy.add(new PotaPark(row.reference, row.name, row.location, row.latitude,
            row.longitude));
      }
    }
    ArrayList result = new ArrayList<>(copy.size());
    int size = copy.size();
    Object item;
    for (int index = 0; index < size; index = CodeUtils.addNext(index, 1, item, result, item)) {
      item = copy.get(index);
    }
    // The result is wrapped as unmodifiable, so callers cannot change it.
    return Collections.unmodifiableList(result);
  }

  public static List copyRecords(List aliases) {
    if (aliases == null || aliases.isEmpty()) return Collections.emptyList();
    ArrayList copy = new ArrayList<>(aliases.size());
    // Null summits are skipped, and each remaining one is converted with toSpotRecord.
    for (SotaSummit row : (List<SotaSummit>) aliases) {
      if (row != null) copy.add(row.toSpotRecord());
    }
    ArrayList result = new ArrayList<>(copy.size());
    int size = copy.size();
    Object item;
    for (int index = 0; index < size; index = CodeUtils.addNext(index, 1, item, result, item)) {
      item = copy.get(index);
    }
    return Collections.unmodifiableList(result);
  }

  public static List distinctRecords(List records) {
    if (records == null || records.isEmpty()) return Collections.emptyList();
    // Any null, identity-less or duplicate record rejects the whole list.
    ArrayList result = new ArrayList<>(records.size());
    AbstractCollection references = new LinkedHashSet<>();
    for (PotaPark record : (List<PotaPark>) records) {
      // LinkedHashSet.add returns false for a reference already seen, so [A, B, A] gives an empty
      // list, not [A, B].
      if (record == null || !record.hasIdentity() || !references.add(record.reference)) {
        return Collections.emptyList();
      }
      result.add(record);
    }
    ArrayList copy = new ArrayList<>(result.size());
    int size = result.size();
    Object item;
    for (int index = 0; index < size; index = CodeUtils.addNext(index, 1, item, copy, item)) {
      item = result.get(index);
    }
    return Collections.unmodifiableList(copy);
  }

  public synchronized boolean isDatabaseIntact() {
    try {
      try (Cursor cursor = database.openHelper().writableDatabase()
          .query("PRAGMA quick_check")) {
        // SQLite's quick_check returns a single row reading ok when it finds no problems; any
        // other text, no row or an exception counts as not intact.
        return cursor.moveToFirst() && "ok".equalsIgnoreCase(
            text(cursor.getString(0)));
      }
    } catch (RuntimeException | LinkageError corruption) {
      return false;
    }
  }

  public void updateLastSession(long startMillis, String name, String label) {
    int kind = this.kind;
    synchronized (this) {
      switch (kind) {
        case 0: {
          // For kind 0 the park session is rewritten only when it has a positive id and limit, and
          // failures on this path reach the caller.
          LastSessionRecord session = ((LogbookRepository) dao).loadFirstRecord();
          if (session != null && session.id > 0L && session.limit > 0) {
            // A blank or null name or label keeps the stored value; the start time is clamped at
            // zero, so -5 becomes 0, and the end time and limit are kept.
            String newName = text(name).isEmpty() ? session.name : text(name);
            String newLabel = text(label).isEmpty() ? session.label : text(label);
            LogbookRepository parkDao = (LogbookRepository) dao;
            LastSessionRecord updated = new LastSessionRecord(1, session.id, session.limit,
                Math.max(0L, startMillis), session.endMillis, newName, newLabel);
            DatabaseExecutor.perform((PotaCatalogDatabase_Impl) parkDao.database, false, true,
                new DaoAction(19, parkDao, updated));
          }
          return;
        }
        default:
          try {
            Generation session = ((QsoLogStore) dao).loadLatest();
            // The summit path requires only a positive limit, and any failure on it is swallowed.
            if (session == null || session.limit <= 0) break;
            String newName = trimmedText(name).isEmpty() ? session.name : trimmedText(name);
            String newLabel = trimmedText(label).isEmpty() ? session.label : trimmedText(label);
            QsoLogStore summitDao = (QsoLogStore) dao;
            Generation updated = new Generation(1, session.id, session.limit,
                Math.max(0L, startMillis), session.endMillis, newName, newLabel);
            DatabaseExecutor.perform((SotaCatalogDatabase_Impl) summitDao.base, false, true,
                new DaoAction(23, summitDao, updated));
          } catch (RuntimeException | LinkageError failure) {
            // Metadata update failures are ignored; the stored summits remain.
          }
          break;
      }
    }
  }


  // The same operations under the names the catalog stores and tasks call them by.

  public static String trimNullableSotaText(String value) {
    return text(value);
  }

  /**
   * These aliases take no lock themselves; each one delegates to a synchronized method.
   */
  public SotaSessionInfo lastSotaSession() {
    return lastSession();
  }

  public List loadCurrentEntries() {
    return loadCurrent();
  }

  public boolean insertSessionEntries(List records, long startMillis, String name, String label) {
    return insertSessionRecords(records, startMillis, name, label);
  }
}
