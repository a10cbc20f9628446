package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Configures and builds a Room database: klass is the abstract database, whose generated
 * klass_Impl is instantiated; name is the file in the app's database directory (null, or
 * inMemory, for a database that lives only in memory). build() puts the database on a framework
 * SQLite open helper whose callbacks create, migrate and check the schema.
 */
public class DatabaseBuilder {
    // Schema version of each database class, known once its builder has run: the delegate of the
    // new instance reads it while it is being created.
    private static final Map<Class<?>, Integer> schemaVersions = new ConcurrentHashMap<>();

    public final Context context;
    public final Class klass;
    public final String name;
    public DatabaseCallback callback;
    public final List<DatabaseCallback> callbacks = new ArrayList<>();
    public JournalMode journalMode = JournalMode.AUTOMATIC;
    public boolean inMemory;
    public Converter2 openHelperFactory;
    public Executor queryExecutor;
    public boolean allowMainThreadQueries;
    public boolean multiInstanceInvalidation;
    public boolean fallbackToDestructiveMigration;
    public boolean fallbackToDestructiveMigrationOnDowngrade;
    // start version -> end version -> step
    public final TreeMap<Integer, TreeMap<Integer, DatabaseMigration>> migrations = new TreeMap<>();

    public DatabaseBuilder(Context context, Class klass, String name) {
        this.context = context;
        this.klass = klass;
        this.name = name;
        this.inMemory = name == null;
    }

    public DatabaseBuilder addMigrations(DatabaseMigration... steps) {
        for (DatabaseMigration step : steps) {
            addMigration(step);
        }
        return this;
    }

    /** A later step for the same two versions replaces the earlier one. */
    public DatabaseBuilder addMigration(DatabaseMigration step) {
        migrations.computeIfAbsent(step.startVersion, _ -> new TreeMap<>()).put(step.endVersion, step);
        return this;
    }

    /** The version the migrations lead to: the highest end version, 1 without any migration. */
    public int schemaVersion() {
        int version = 1;
        for (TreeMap<Integer, DatabaseMigration> ends : migrations.values()) {
            version = Math.max(version, ends.lastKey());
        }
        return version;
    }

    public static int schemaVersionOf(Class<?> databaseClass) {
        for (Class<?> c = databaseClass; c != null; c = c.getSuperclass()) {
            Integer version = schemaVersions.get(c);
            if (version != null) {
                return version;
            }
        }
        return 1;
    }

    /**
     * The steps from start to end, taking at each version the step that goes furthest without
     * passing end (downwards for a downgrade); null when there is no such path.
     */
    public List<DatabaseMigration> findMigrationPath(int start, int end) {
        if (start == end) {
            return Collections.emptyList();
        }
        boolean upgrade = end > start;
        ArrayList<DatabaseMigration> path = new ArrayList<>();
        int current = start;
        while (upgrade ? current < end : current > end) {
            TreeMap<Integer, DatabaseMigration> targets = migrations.get(current);
            if (targets == null) {
                return null;
            }
            DatabaseMigration chosen = null;
            for (Integer target : upgrade ? targets.descendingKeySet() : targets.navigableKeySet()) {
                boolean fits = upgrade ? target <= end && target > current : target >= end && target < current;
                if (fits) {
                    chosen = targets.get(target);
                    break;
                }
            }
            if (chosen == null) {
                return null;
            }
            path.add(chosen);
            current = chosen.endVersion;
        }
        return path;
    }

    public boolean allowsDestructiveMigration(int from, int to) {
        return fallbackToDestructiveMigration || (from > to && fallbackToDestructiveMigrationOnDowngrade);
    }

    /** AUTOMATIC means write-ahead logging except on low-RAM devices. */
    public JournalMode resolveJournalMode() {
        if (journalMode != JournalMode.AUTOMATIC) {
            return journalMode;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && !manager.isLowRamDevice() ? JournalMode.WRITE_AHEAD_LOGGING : JournalMode.TRUNCATE;
    }

    /**
     * Creates klass_Impl and opens it lazily: the file is created or migrated on the first query.
     */
    public Scheduler build() {
        if (context == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        }
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        Scheduler database;
        try {
            Class<?> impl = Class.forName(klass.getName() + "_Impl", true, klass.getClassLoader());
            java.lang.reflect.Constructor<?> constructor = impl.getDeclaredConstructor();
            constructor.setAccessible(true);
            database = (Scheduler) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + klass.getName() + "_Impl", e);
        }
        schemaVersions.put(klass, schemaVersion());
        SchemaCallback delegate = database.createOpenDelegate();
        DatabaseCallbackHandler handler = new DatabaseCallbackHandler(this, delegate);
        PipeAdapter pipe = new PipeAdapter(handler, delegate.version);
        String fileName = inMemory ? null : name;
        SqlDatabase helper = openHelperFactory != null
                ? openHelperFactory.create(new ActivationController(fileName, context, pipe))
                : new DatabaseOpenHelper(new ClubLogWorker2(context, fileName, pipe, false, false));
        helper.setWriteAheadLoggingEnabled(resolveJournalMode() == JournalMode.WRITE_AHEAD_LOGGING);
        ConnectionManager manager = new ConnectionManager(helper, null);
        if (helper instanceof DatabaseOpenHelper openHelper) {
            openHelper.connectionManager = manager;
        }
        database.openHelper = helper;
        database.connectionManager = manager;
        return database;
    }
}
