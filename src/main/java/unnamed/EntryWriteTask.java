package unnamed;

/**
 * A sync-table write run inside DatabaseExecutor's transaction: the statement is
 * SyncStatementTask's of the same kind (kind 6 removes the never-attempted PENDING qrz_logbook_sync
 * row of a record and book), returning its change count.
 */
public final class EntryWriteTask implements Executable {
    public final int kind;
    public final String recordId;
    public final String bookId;

    public EntryWriteTask(int kind, String recordId, String bookId) {
        this.kind = kind;
        this.recordId = recordId;
        this.bookId = bookId;
    }

    @Override
    public Object execute(Object database) {
        return new SyncStatementTask(kind, recordId, bookId).execute(database);
    }
}
