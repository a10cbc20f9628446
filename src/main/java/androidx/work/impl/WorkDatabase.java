package androidx.work.impl;

import unnamed.CallsignRecordStore;
import unnamed.DependencyStore;
import unnamed.JobIdDao;
import unnamed.ApiClient;

/**
 * WorkManager's own Room database: work specs, their dependencies, tags, names, progress and
 * system ids. WorkDatabase_Impl binds the tables and builds the DAOs; the one-letter names are
 * the shapes that the scheduling code calls.
 */
public abstract class WorkDatabase extends ApiClient {

    /** The work spec DAO. */
    public abstract CallsignRecordStore B();

    /** The DAO of the prerequisite links between work specs. */
    public abstract DependencyStore w();

    /** The key-value preference DAO (next job id, last cancel-all time). */
    public abstract JobIdDao x();

    /** Starts a transaction on the calling thread; p() ends it. */
    public final void b() {
        beginTransaction();
    }

    /** Marks the current transaction successful, so p() commits it. */
    public final void u() {
        setTransactionSuccessful();
    }

    /** Ends the current transaction: commits it after u(), else rolls it back. */
    public final void p() {
        endTransaction();
    }

    public final void setTransactionSuccessful() {
        getOpenHelper().getWritableDatabase().setTransactionSuccessful();
    }
}
