package unnamed;

/**
 * Stores where a QRZ logbook history import resumes: sets historyNextLogId of the book owned by
 * the given callsign and returns the number of rows changed (1 when the book exists).
 */
public final class ProgressUpdateTask implements Executable {
    public final long nextLogId;
    public final String bookId;
    public final String ownerCallsign;

    public ProgressUpdateTask(long nextLogId, String bookId, String ownerCallsign) {
        this.nextLogId = nextLogId;
        this.bookId = bookId;
        this.ownerCallsign = ownerCallsign;
    }

    @Override
    public Object execute(Object receiver) {
        Database db = (Database) receiver;
        SqlStatement statement = db.prepare(
                "UPDATE qrz_logbook_books SET historyNextLogId = ? WHERE bookId = ? AND ownerCallsign = ?");
        try {
            statement.bindLong(1, nextLogId);
            if (bookId == null) statement.bindNull(2);
            else statement.bindString(2, bookId);
            if (ownerCallsign == null) statement.bindNull(3);
            else statement.bindString(3, ownerCallsign);
            statement.step();
            return AdifParser.changeCount(db);
        } finally {
            statement.close();
        }
    }
}
