package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the Room databases: each *Database_Impl supplies its schema delegate, migrations and
 * table tracker, and this class runs the work against the open helper, one transaction at a time.
 */
public abstract class Scheduler {
    // Set by the builder when it opens the database.
    public volatile ContextScope scope;
    public volatile ConnectionManager connectionManager;
    public volatile SqlDatabase openHelper;
    // Passed to the invalidation tracker: keep the tracking table in the temp schema.
    public boolean trackerOption;

    public final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final ReentrantLock transactionLock = new ReentrantLock();
    public final AtomicInteger activeTransactions = new AtomicInteger();
    public volatile TableObserverRegistry tracker;
    public volatile boolean closed;

    public SchemaCallback createOpenDelegate() {
        return createOpenHelper();
    }

    /**
     * Older generated databases override this instead of createOpenDelegate; one of the two must be.
     */
    public SchemaCallback createOpenHelper() {
        throw new UnsupportedOperationException(getClass().getName() + " defines no open delegate.");
    }

    public abstract List createAutoMigrations(LinkedHashMap autoMigrationSpecs);

    public abstract Set getRequiredAutoMigrationSpecs();

    public abstract TableObserverRegistry createInvalidationTracker();

    public abstract Map getRequiredTypeConverters();

    /**
     * The tracker is created on first use, so a database built without observers never makes one.
     */
    public final synchronized TableObserverRegistry getTracker() {
        if (tracker == null) {
            tracker = createInvalidationTracker();
        }
        return tracker;
    }

    public final TableObserverRegistry getInvalidationTracker() {
        return getTracker();
    }

    public final SqlDatabase getOpenHelper() {
        SqlDatabase helper = openHelper;
        if (helper == null) {
            throw new IllegalStateException("lateinit property openHelper has not been initialized");
        }
        return helper;
    }

    public final SqlDatabase openHelper() {
        return getOpenHelper();
    }

    public final boolean isOpen() {
        return !closed && openHelper != null;
    }

    /** True while a transaction runs on some thread. */
    public final boolean hasPendingWork() {
        return activeTransactions.get() > 0;
    }

    /** True when the current thread holds no transaction, so the tracker may refresh. */
    public final boolean isIdle() {
        return !transactionLock.isHeldByCurrentThread();
    }

    /**
     * Runs the task in one transaction and returns its result. A task that throws rolls the
     * transaction back and the exception goes on to the caller.
     */
    public final Object runInTransaction(Accessor task) {
        beginTransaction();
        try {
            Object result = task.execute();
            getOpenHelper().getWritableDatabase().setTransactionSuccessful();
            return result;
        } finally {
            endTransaction();
        }
    }

    public final void runInTransaction(Runnable task) {
        beginTransaction();
        try {
            task.run();
            getOpenHelper().getWritableDatabase().setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public final Object submit(Accessor task) {
        return runInTransaction(task);
    }

    /** Runs a batch of store writes in one transaction. */
    public final Object runBatch(Accessor batch) {
        return runInTransaction(batch);
    }

    /** Queues the task to run in its own transaction on the query thread. */
    public final void enqueue(Accessor task) {
        queryExecutor.execute(new TransactionRunnable(this, task));
    }

    public final void runOnUi(Runnable task) {
        uiHandler.post(task);
    }

    public final void cancel(Runnable task) {
        uiHandler.removeCallbacks(task);
    }

    public final void beginTransaction() {
        if (closed) {
            throw new IllegalStateException("Cannot access database on a closed database.");
        }
        transactionLock.lock();
        activeTransactions.incrementAndGet();
        try {
            getOpenHelper().getWritableDatabase().beginTransaction();
        } catch (RuntimeException | Error e) {
            activeTransactions.decrementAndGet();
            transactionLock.unlock();
            throw e;
        }
    }

    public final void endTransaction() {
        try {
            getOpenHelper().getWritableDatabase().endTransaction();
        } finally {
            activeTransactions.decrementAndGet();
            transactionLock.unlock();
        }
        // As Room does, the end of the outermost transaction refreshes the tracker, so the table
        // observers hear of its writes.
        TableObserverRegistry registry = tracker;
        if (registry != null && !transactionLock.isHeldByCurrentThread()) {
            registry.awaitInvalidation(null);
        }
    }

    /**
     * Stops handing out work: pending UI posts are dropped and no new transaction starts. The
     * connections themselves are closed by the caller afterwards.
     */
    public final void disconnect() {
        closed = true;
        uiHandler.removeCallbacksAndMessages(null);
        queryExecutor.shutdown();
    }

    public void close() {
        if (closed) {
            return;
        }
        disconnect();
        SqlDatabase helper = openHelper;
        if (helper != null) {
            try {
                helper.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Could not close the database.", e);
            }
        }
    }

    /** Runs one queued task in its own transaction. */
    public static final class TransactionRunnable implements Runnable {
        public final Scheduler database;
        public final Accessor task;

        public TransactionRunnable(Scheduler database, Accessor task) {
            this.database = database;
            this.task = task;
        }

        @Override
        public void run() {
            database.runInTransaction(task);
        }
    }
}
