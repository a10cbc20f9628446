package unnamed;

import java.util.List;

/**
 * Writes a batch of contact rows through the operator DAO in the one transaction that
 * DatabaseExecutor.run opens for it (UiUpdate kind 4), so either all rows are stored or none;
 * timestamp is when the batch was taken. The result is the number of rows written.
 */
public final class BatchInsertTask implements Executable {
    public final OperatorDao dao;
    public final List records;
    public final long timestamp;

    public BatchInsertTask(OperatorDao dao, List records, long timestamp) {
        this.dao = dao;
        this.records = records;
        this.timestamp = timestamp;
    }

    @Override
    public Object execute(Object connection) {
        int written = 0;
        for (Object record : records) {
            dao.insertRecord((ContactRecord) record);
            written++;
        }
        return written;
    }
}
