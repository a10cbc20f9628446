/*
 * Groups the writes of one transaction id and then either commits them or cleans them up. Rows
 * wait in buffer, and flush hands a copy of them to the QsoLogStore's database through
 * DatabaseExecutor. tryCommit and close both hold the CatalogRepository's monitor, which guards
 * committed and closed. tryCommit flushes, checks that the stored count matches version and that
 * the database is intact, runs ArgsAction in a transaction, then marks the writer committed and
 * closed. close runs once, and for an uncommitted writer it executes a DatabaseJob for the
 * transaction id.
 */
package unnamed;

import app.belleto.app.SotaCatalogDatabase;
import app.belleto.app.SotaCatalogDatabase_Impl;

import java.util.ArrayList;

public final class BatchWriter implements AutoCloseable {

    public final CatalogRepository lock;
    public final ArrayList buffer;
    public final long transactionId;
    /**
     * Must be positive and equal to the store's count for transactionId before tryCommit accepts
     * the batch.
     */
    public int version;

    public boolean committed;

    public boolean closed;

    public BatchWriter(CatalogRepository lock, long transactionId) {
        this.lock = lock;
        this.buffer = new ArrayList<>(500);
        this.transactionId = transactionId;
    }

    @Override
    public final void close() {
        synchronized (this.lock) {
            // A second close returns here, so the cleanup job runs at most once.
            if (this.closed) return;
            this.closed = true;
            this.buffer.clear();
            // Only an uncommitted writer gets the DatabaseJob, and its RuntimeException or
            // LinkageError is swallowed so close does not throw them.
            if (!this.committed) {
                try {
                    QsoLogStore dao = (QsoLogStore) this.lock.dao;
                    DatabaseExecutor.execute((SotaCatalogDatabase_Impl) dao.base, false, true,
                            new DatabaseJob(12, this.transactionId));
                } catch (RuntimeException err) {

                } catch (LinkageError err) {
                }
            }
        }
    }

    public final void flush() {
        if (this.buffer.isEmpty()) return;
        QsoLogStore dao = (QsoLogStore) this.lock.dao;
        // The copy keeps the list handed to SwitchDispatcher apart from the buffer that is cleared
        // afterwards.
        ArrayList list = new ArrayList<>(this.buffer);
        DatabaseExecutor.execute((SotaCatalogDatabase_Impl) dao.base, false, true, new SwitchDispatcher(22, dao, list));
        this.buffer.clear();
    }

    public final boolean tryCommit(long tag, String callsign, String locator) {
        synchronized (this.lock) {
            if (this.closed || this.version <= 0) {
                return false;
            }
            try {
                this.flush();
                // For example, with version 3 and a stored count of 2 this returns false and
                // leaves the writer open, so a later close still runs the cleanup job.
                if (((QsoLogStore) this.lock.dao).count(this.transactionId) != this.version) return false;
                if (!this.lock.isDatabaseIntact()) return false;
                SotaCatalogDatabase database = (SotaCatalogDatabase) this.lock.database;
                ArgsAction action = new ArgsAction(this, tag, callsign, locator, 13);
                database.runInTransaction(new WorkTask(7, action));
                // Setting both flags makes a later close return at once without the DatabaseJob.
                this.committed = true;
                this.closed = true;
                return true;
            } catch (RuntimeException err) {
                return false;
            } catch (LinkageError err) {
                return false;
            }
        }
    }
}
