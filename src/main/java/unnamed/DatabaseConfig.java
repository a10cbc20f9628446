package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What a Room database does to a connection before the DAOs may use it: journal mode and
 * synchronous flag, then create, migrate or validate the schema against the open delegate, keep
 * the identity hash in room_master_table, and run the callbacks. The builder's settings are in
 * configuration. A driver opens connections through it (AppSupport); DatabaseCallbackHandler
 * serves the framework open helper.
 */
public class DatabaseConfig {
    public static final String MASTER_TABLE = "room_master_table";
    public static final int BUSY_TIMEOUT_MS = 3000;

    public final DatabaseBuilder configuration;
    public final SchemaCallback openDelegate;
    public final Callbacks callbacks;
    // configured: the schema of this database has been checked once in this process. initializing:
    // configureDatabase is running, so an open from inside it is a recursive one.
    public volatile boolean configured;
    public volatile boolean initializing;

    public DatabaseConfig(DatabaseBuilder configuration, SchemaCallback openDelegate) {
        this.configuration = configuration;
        this.openDelegate = openDelegate;
        this.callbacks = new Callbacks(configuration.callbacks);
    }

    /**
     * For a connection of an already configured database. Write-ahead logging is stored in the
     * file by the first open, so a connection that finds it keeps it; every other mode holds per
     * connection and is set to TRUNCATE again. The busy timeout is per connection too.
     */
    public static void applyJournalMode(DatabaseConnection connection) {
        String current = queryString(connection, "PRAGMA journal_mode");
        if (current == null || !current.toLowerCase(Locale.US).equals("wal")) {
            applyJournalMode(connection, JournalMode.TRUNCATE);
        }
        execSql(connection, "PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS);
    }

    public static void applyJournalMode(Database connection, JournalMode mode) {
        if (mode == JournalMode.WRITE_AHEAD_LOGGING) {
            queryString(connection, "PRAGMA journal_mode = WAL");
        } else {
            queryString(connection, "PRAGMA journal_mode = TRUNCATE");
        }
    }

    /**
     * The first open of the database: set the connection up, bring the schema to the delegate's
     * version in one exclusive transaction (create from version 0, else migrate), then open it.
     */
    public void configureDatabase(DatabaseConnection connection) {
        JournalMode mode = configuration.resolveJournalMode();
        applyJournalMode(connection, mode);
        execSql(connection, mode == JournalMode.WRITE_AHEAD_LOGGING
                ? "PRAGMA synchronous = NORMAL" : "PRAGMA synchronous = FULL");
        execSql(connection, "PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS);
        int version = (int) queryLong(connection, "PRAGMA user_version");
        if (version != openDelegate.version) {
            execSql(connection, "BEGIN EXCLUSIVE TRANSACTION");
            boolean done = false;
            try {
                if (version == 0) {
                    createSchema(connection);
                } else {
                    migrateSchema(connection, version, openDelegate.version);
                }
                execSql(connection, "PRAGMA user_version = " + openDelegate.version);
                done = true;
            } finally {
                execSql(connection, done ? "END TRANSACTION" : "ROLLBACK TRANSACTION");
            }
        }
        openSchema(connection);
        configured = true;
    }

    /**
     * A new database file. A file that already had tables (a prepackaged one) must match the
     * delegate's schema.
     */
    public void createSchema(Database db) {
        boolean empty = hasEmptySchema(db);
        openDelegate.onCreate(db);
        if (!empty) {
            PostTxRecovery result = openDelegate.createHelper(db);
            if (!result.ok) {
                throw new IllegalStateException("Pre-packaged database has an invalid schema: " + result.message);
            }
        }
        updateIdentity(db);
        callbacks.onCreate(db);
    }

    /**
     * Runs the registered path from oldVersion to newVersion. Without one the database is wiped
     * and created again only where the builder allows destructive migration.
     */
    public void migrateSchema(Database db, int oldVersion, int newVersion) {
        List<DatabaseMigration> path = configuration.findMigrationPath(oldVersion, newVersion);
        if (path != null) {
            openDelegate.onPreMigrate(db);
            for (DatabaseMigration migration : path) {
                migration.migrate((DatabaseHandle) db);
            }
            PostTxRecovery result = openDelegate.createHelper(db);
            if (!result.ok) {
                throw new IllegalStateException("Migration didn't properly handle: " + result.message);
            }
            openDelegate.onPostMigrate(db);
            updateIdentity(db);
            return;
        }
        if (configuration.allowsDestructiveMigration(oldVersion, newVersion)) {
            openDelegate.onDestructiveMigrate(db);
            callbacks.onDestructiveMigration(db);
            openDelegate.onCreate(db);
            updateIdentity(db);
            callbacks.onCreate(db);
            return;
        }
        throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion
                + " was required but not found. Please provide the necessary Migration path via"
                + " RoomDatabase.Builder.addMigration(...) or allow for destructive migrations via one of"
                + " the RoomDatabase.Builder.fallbackToDestructiveMigration* functions.");
    }

    /**
     * Every open: the identity hash in the file must be this schema's (or its legacy hash). A file
     * without the master table is validated once and then stamped.
     */
    public void openSchema(Database db) {
        if (hasMasterTable(db)) {
            String identity = queryString(db, "SELECT identity_hash FROM " + MASTER_TABLE + " WHERE id = 42 LIMIT 1");
            if (!openDelegate.identityHash.equals(identity) && !openDelegate.legacyHash.equals(identity)) {
                throw new IllegalStateException("Room cannot verify the data integrity. Looks like you've changed"
                        + " schema but forgot to update the version number. You can simply fix this by increasing"
                        + " the version number. Expected identity hash: " + openDelegate.identityHash
                        + ", found: " + identity);
            }
        } else {
            PostTxRecovery result = openDelegate.createHelper(db);
            if (!result.ok) {
                throw new IllegalStateException("Pre-packaged database has an invalid schema: " + result.message);
            }
            openDelegate.onPostMigrate(db);
            updateIdentity(db);
        }
        openDelegate.onOpen(db);
        callbacks.onOpen(db);
        configured = true;
    }

    public final void updateIdentity(Database db) {
        execSql(db, "CREATE TABLE IF NOT EXISTS " + MASTER_TABLE + " (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        try (SqlStatement statement = db.prepare("INSERT OR REPLACE INTO " + MASTER_TABLE + " (id,identity_hash) VALUES(42, ?)")) {
            statement.bindString(1, openDelegate.identityHash);
            statement.execute();
        }
    }

    public static boolean hasMasterTable(Database db) {
        return queryLong(db, "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = '" + MASTER_TABLE + "'") == 1L;
    }

    public static boolean hasEmptySchema(Database db) {
        return queryLong(db, "SELECT count(*) FROM sqlite_master WHERE name != 'android_metadata'") == 0L;
    }

    public static void execSql(Database db, String sql) {
        try (SqlStatement statement = db.prepare(sql)) {
            statement.execute();
        }
    }

    /** The first column of the first row, 0 when there is no row or it is null. */
    public static long queryLong(Database db, String sql) {
        try (SqlStatement statement = db.prepare(sql)) {
            return statement.moveNext() && !statement.isNull(0) ? statement.getLong(0) : 0L;
        }
    }

    public static String queryString(Database db, String sql) {
        try (SqlStatement statement = db.prepare(sql)) {
            return statement.moveNext() && !statement.isNull(0) ? statement.getString(0) : null;
        }
    }

    /** The builder's callbacks, each hook run on all of them in the order they were added. */
    public static final class Callbacks {
        public final List<DatabaseCallback> list;

        public Callbacks(List<DatabaseCallback> list) {
            this.list = new ArrayList<>(list);
        }

        public void onCreate(Database db) {
            for (DatabaseCallback callback : list) {
                callback.onCreate(db);
            }
        }

        public void onOpen(Database db) {
            for (DatabaseCallback callback : list) {
                callback.onOpen(db);
            }
        }

        public void onDestructiveMigration(Database db) {
            for (DatabaseCallback callback : list) {
                callback.onDestructiveMigration(db);
            }
        }
    }
}
