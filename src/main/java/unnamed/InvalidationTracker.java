package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

/**
 * Trigger-based table tracking of the Room copy: every observed table gets INSERT, UPDATE and
 * DELETE triggers that flag its row in room_table_modification_log, and a refresh reads the
 * flagged rows, clears them and hands the table ids to onInvalidated.
 */
public final class InvalidationTracker {
    public static final String UPDATE_TABLE_NAME = "room_table_modification_log";
    public static final String[] TRIGGERS = {"INSERT", "UPDATE", "DELETE"};

    public final Scheduler db;
    public final Map shadowTablesMap;
    public final Map viewTables;
    public final boolean useTempTable;
    /** Told the ids of the tables found invalidated (a Set of Integer). */
    public final Executable onInvalidated;
    /** table name (lower case) to table id */
    public final LinkedHashMap<String, Integer> tableIdLookup;
    /** table id to the name its triggers go on (the shadow table where there is one) */
    public final String[] tablesNames;
    public final ObservedTableStates tableStates;
    public final AtomicBoolean pendingRefresh;
    /** Asked before a refresh; false means a transaction is running and the refresh waits. */
    public volatile Accessor invalidationCallback;
    // The connection the tracking table was last set up on, so a reopened database gets it again.
    private SQLiteDatabase initializedOn;

    public InvalidationTracker(Scheduler db, Map shadowTablesMap, Map viewTables, String[] tableNames,
            boolean useTempTable, Executable onInvalidated) {
        this.db = db;
        this.shadowTablesMap = shadowTablesMap;
        this.viewTables = viewTables;
        this.useTempTable = useTempTable;
        this.onInvalidated = onInvalidated;
        this.pendingRefresh = new AtomicBoolean(false);
        this.tableIdLookup = new LinkedHashMap<>();
        this.tablesNames = new String[tableNames.length];
        for (int id = 0; id < tableNames.length; id++) {
            String name = tableNames[id].toLowerCase(Locale.US);
            tableIdLookup.put(name, id);
            Object shadow = shadowTablesMap.get(tableNames[id]);
            tablesNames[id] = shadow != null ? ((String) shadow).toLowerCase(Locale.US) : name;
        }
        // A table with a shadow (an FTS content table) answers to the id of its shadow as well.
        for (Object entry : shadowTablesMap.entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            String shadow = ((String) pair.getValue()).toLowerCase(Locale.US);
            Integer id = tableIdLookup.get(shadow);
            if (id != null) {
                tableIdLookup.put(((String) pair.getKey()).toLowerCase(Locale.US), id);
            }
        }
        this.tableStates = new ObservedTableStates(tableNames.length);
    }

    /**
     * Expands view names to the tables under them and maps each table to its id. The pair holds
     * the names (String[]) and the ids (int[]) in the same order; an unknown name throws.
     */
    public final ObjectPair resolveTables(String[] names) {
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        for (String name : names) {
            Object underlying = viewTables.get(name.toLowerCase(Locale.US));
            if (underlying != null) {
                tables.addAll((Set<String>) underlying);
            } else {
                tables.add(name);
            }
        }
        String[] resolved = tables.toArray(new String[0]);
        int[] ids = new int[resolved.length];
        for (int i = 0; i < resolved.length; i++) {
            Integer id = tableIdLookup.get(resolved[i].toLowerCase(Locale.US));
            if (id == null) {
                throw new IllegalArgumentException("There is no table with name " + resolved[i]);
            }
            ids[i] = id;
        }
        return new ObjectPair(resolved, ids);
    }

    /** Makes the tracking table on a connection that does not have it yet. */
    public final synchronized void ensureInitialized(SQLiteDatabase connection) {
        if (initializedOn == connection) {
            return;
        }
        connection.execSQL("PRAGMA temp_store = MEMORY");
        connection.execSQL("PRAGMA recursive_triggers = 'ON'");
        connection.execSQL("CREATE " + (useTempTable ? "TEMP " : "") + "TABLE IF NOT EXISTS " + UPDATE_TABLE_NAME
                + " (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)");
        // Triggers of an earlier connection are gone with it (temp schema), so every observed
        // table is set up again.
        tableStates.resetTriggerState();
        initializedOn = connection;
    }

    /**
     * Adds the triggers of tables that gained their first observer and drops those of tables that
     * lost their last one. Nothing happens inside a transaction; the next sync catches up.
     */
    public final void syncTriggers() {
        if (!db.isOpen()) {
            return;
        }
        SQLiteDatabase connection = db.getOpenHelper().getWritableDatabase().database;
        if (connection.inTransaction()) {
            return;
        }
        ensureInitialized(connection);
        int[] ops = tableStates.getTablesToSync();
        if (ops == null) {
            return;
        }
        connection.beginTransaction();
        try {
            for (int id = 0; id < ops.length; id++) {
                if (ops[id] == ObservedTableStates.ADD) {
                    startTrackingTable(connection, id);
                } else if (ops[id] == ObservedTableStates.REMOVE) {
                    stopTrackingTable(connection, id);
                }
            }
            connection.setTransactionSuccessful();
        } finally {
            connection.endTransaction();
        }
    }

    private void startTrackingTable(SQLiteDatabase connection, int tableId) {
        connection.execSQL("INSERT OR IGNORE INTO " + UPDATE_TABLE_NAME + " VALUES(?, 0)", new Object[]{tableId});
        String tableName = tablesNames[tableId];
        for (String trigger : TRIGGERS) {
            connection.execSQL("CREATE TEMP TRIGGER IF NOT EXISTS `" + triggerName(tableName, trigger)
                    + "` AFTER " + trigger + " ON `" + tableName + "` BEGIN UPDATE " + UPDATE_TABLE_NAME
                    + " SET invalidated = 1 WHERE table_id = " + tableId + " AND invalidated = 0; END");
        }
    }

    private void stopTrackingTable(SQLiteDatabase connection, int tableId) {
        String tableName = tablesNames[tableId];
        for (String trigger : TRIGGERS) {
            connection.execSQL("DROP TRIGGER IF EXISTS `" + triggerName(tableName, trigger) + "`");
        }
    }

    private static String triggerName(String tableName, String trigger) {
        return "room_table_modification_trigger_" + tableName + "_" + trigger;
    }

    /**
     * Reads and clears the invalidated flags and tells onInvalidated the ids found. The work is
     * done on the calling thread, so the continuation is never suspended and Unit is returned.
     * A refresh already running, or one that invalidationCallback holds back, does nothing.
     */
    public final Object refreshInvalidation(LambdaBase continuation) {
        if (!pendingRefresh.compareAndSet(false, true)) {
            return Unit.INSTANCE;
        }
        Set<Integer> invalidated = new LinkedHashSet<>();
        try {
            Accessor allowed = invalidationCallback;
            if (allowed != null && !((Boolean) allowed.execute())) {
                return Unit.INSTANCE;
            }
            if (!db.isOpen()) {
                return Unit.INSTANCE;
            }
            SQLiteDatabase connection = db.getOpenHelper().getWritableDatabase().database;
            if (connection.inTransaction()) {
                return Unit.INSTANCE;
            }
            ensureInitialized(connection);
            connection.beginTransaction();
            try {
                try (Cursor cursor = connection.rawQuery(
                        "SELECT * FROM " + UPDATE_TABLE_NAME + " WHERE invalidated = 1", null)) {
                    while (cursor.moveToNext()) {
                        invalidated.add(cursor.getInt(0));
                    }
                }
                if (!invalidated.isEmpty()) {
                    connection.execSQL("UPDATE " + UPDATE_TABLE_NAME + " SET invalidated = 0 WHERE invalidated = 1");
                }
                connection.setTransactionSuccessful();
            } finally {
                connection.endTransaction();
            }
        } finally {
            pendingRefresh.set(false);
        }
        if (!invalidated.isEmpty()) {
            onInvalidated.execute(invalidated);
        }
        return Unit.INSTANCE;
    }

    /**
     * Observer counts per table and whether each table has its triggers; a change in whether a
     * table is observed at all marks the triggers for the next sync.
     */
    public static final class ObservedTableStates {
        public static final int NO_OP = 0;
        public static final int ADD = 1;
        public static final int REMOVE = 2;

        public final ReentrantLock lock = new ReentrantLock();
        public final long[] tableObserversCount;
        public final boolean[] tableObservedState;
        public boolean needsSync;

        public ObservedTableStates(int size) {
            this.tableObserversCount = new long[size];
            this.tableObservedState = new boolean[size];
        }

        /** The operation per table id, or null when nothing changed since the last sync. */
        public final int[] getTablesToSync() {
            lock.lock();
            try {
                if (!needsSync) {
                    return null;
                }
                needsSync = false;
                int[] ops = new int[tableObserversCount.length];
                for (int id = 0; id < ops.length; id++) {
                    boolean observed = tableObserversCount[id] > 0;
                    if (observed != tableObservedState[id]) {
                        tableObservedState[id] = observed;
                        ops[id] = observed ? ADD : REMOVE;
                    } else {
                        ops[id] = NO_OP;
                    }
                }
                return ops;
            } finally {
                lock.unlock();
            }
        }

        /** True when one of the tables got its first observer, so the triggers need a sync. */
        public final boolean onObserverAdded(int[] tableIds) {
            boolean shouldSync = false;
            lock.lock();
            try {
                for (int id : tableIds) {
                    long previous = tableObserversCount[id];
                    tableObserversCount[id] = previous + 1;
                    if (previous == 0L) {
                        needsSync = true;
                        shouldSync = true;
                    }
                }
            } finally {
                lock.unlock();
            }
            return shouldSync;
        }

        /** True when one of the tables lost its last observer. */
        public final boolean onObserverRemoved(int[] tableIds) {
            boolean shouldSync = false;
            lock.lock();
            try {
                for (int id : tableIds) {
                    long previous = tableObserversCount[id];
                    tableObserversCount[id] = previous - 1;
                    if (previous == 1L) {
                        needsSync = true;
                        shouldSync = true;
                    }
                }
            } finally {
                lock.unlock();
            }
            return shouldSync;
        }

        /** After the connection changed no table has triggers; the next sync adds them all again. */
        public final void resetTriggerState() {
            lock.lock();
            try {
                Arrays.fill(tableObservedState, false);
                needsSync = true;
            } finally {
                lock.unlock();
            }
        }
    }
}
