package unnamed;

/**
 * Kind 0 writes the record through the DAO's writer and other kinds through its record binder; the
 * result is the number of rows changed. The argument must be a Database.
 */
public final class ReplyMapper implements Executable {
    public final int kind;
    public final OperatorDao dao;
    public final TimelineRecord record;

    public ReplyMapper(OperatorDao dao, TimelineRecord record, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.record = record;
    }

    @Override
    public final Object execute(Object value) {
        Database database = (Database) value;
        switch (this.kind) {
            case 0:
                return this.dao.writer.write(database, this.record);
            default:
                // The DAO's other update adapter (recordBinder) writes the row the other way.
                return this.dao.recordBinder.update(database, this.record);
        }
    }
}
