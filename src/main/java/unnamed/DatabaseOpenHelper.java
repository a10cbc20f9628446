package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The open helper of a Room database on the framework's SQLite: it opens the file a
 * ClubLogWorker2 describes and hands create, upgrade, downgrade and open on to the configuration's
 * PipeAdapter, each time with the database wrapped as a DatabaseConnection.
 */
public final class DatabaseOpenHelper implements SqlDatabase {
    public final ClubLogWorker2 configuration;
    public final Helper helper;
    // Set by the builder: the last opened connection is published as its handle.
    public volatile ConnectionManager connectionManager;
    // The wrapper of the open database; the corruption handler replaces it when SQLite reports a
    // different handle.
    public Connection2 delegate;

    public DatabaseOpenHelper(ClubLogWorker2 configuration) {
        this.configuration = configuration;
        String path = configuration.name;
        if (path != null && configuration.useNoBackupDirectory) {
            path = new File(configuration.context.getNoBackupFilesDir(), path).getAbsolutePath();
        }
        this.helper = new Helper(this, path);
        if (configuration.writeAheadLoggingEnabled) {
            helper.setWriteAheadLoggingEnabled(true);
        }
    }

    /** The writable database, opened (and created or migrated) on first use. */
    @Override
    public synchronized Connection2 getDatabase() {
        SQLiteDatabase database = helper.getWritableDatabase();
        if (delegate == null || delegate.database != database) {
            delegate = new Connection2(database);
        }
        return delegate;
    }

    @Override
    public String getDatabaseName() {
        return helper.getDatabaseName();
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        configuration.writeAheadLoggingEnabled = enabled;
        helper.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public synchronized void close() {
        helper.close();
        delegate = null;
        ConnectionManager manager = connectionManager;
        if (manager != null) {
            manager.handle = null;
        }
    }

    static DatabaseWrapper wrap(SQLiteDatabase database) {
        return new DatabaseWrapper(new Connection2(database));
    }

    public static final class Helper extends SQLiteOpenHelper {
        public final DatabaseOpenHelper owner;

        public Helper(DatabaseOpenHelper owner, String path) {
            super(owner.configuration.context, path, null, owner.configuration.callback.schemaVersion,
                    new DatabaseCorruptionHandler(owner.configuration.callback, owner));
            this.owner = owner;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            owner.configuration.callback.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            owner.configuration.callback.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            owner.configuration.callback.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            owner.configuration.callback.onDowngrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            DatabaseWrapper connection = wrap(db);
            owner.configuration.callback.onOpen(connection);
            ConnectionManager manager = owner.connectionManager;
            if (manager != null) {
                manager.handle = connection;
            }
        }
    }
}
