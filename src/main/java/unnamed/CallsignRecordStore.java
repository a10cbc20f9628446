/*
 * Turns each callsign lookup or change into a task object and runs it on the ApiClient through
 * DatabaseExecutor, returning the cast result for reads. Reads pass the flags true,false and
 * writes pass false,true.
 */
package unnamed;

public final class CallsignRecordStore {
    public final ApiClient database;
    public final DatabaseInsertAdapter cache;

    public CallsignRecordStore(ApiClient database) {
        this.database = database;
        this.cache = new DatabaseInsertAdapter(15);
    }

    public final CallsignRecord findCallsignRecord(String callsign) {
        // Throws NullPointerException on a null callsign before any task is built; every method
        // here starts this way.
        callsign.getClass();
        DaoQueryTask task = new DaoQueryTask(25, callsign);
        // The returned object is cast to CallsignRecord, so a null result passes through as null.
        return (CallsignRecord) DatabaseExecutor.execute(database, true, false, task);
    }

    public final WorkSpec findCallsignSummary(String callsign) {
        callsign.getClass();
        DaoQueryTask task = new DaoQueryTask(24, callsign);
        return (WorkSpec) DatabaseExecutor.execute(database, true, false, task);
    }

    public final void deleteExpiredRecords(long deadline, String callsign) {
        callsign.getClass();
        DatabaseTask task = new DatabaseTask(5, deadline, callsign);
        ((Number) DatabaseExecutor.execute(database, false, true, task)).intValue();
    }

    public final void setRecordFlag(int level, String callsign) {
        callsign.getClass();
        SqlQueryTask task = new SqlQueryTask(level, 1, callsign);
        DatabaseExecutor.execute(database, false, true, task);
    }

    public final void markRecordTime(long time, String callsign) {
        callsign.getClass();
        DatabaseTask task = new DatabaseTask(4, time, callsign);
        DatabaseExecutor.execute(database, false, true, task);
    }

    public final void updateRecord(CallsignRecord record, String callsign) {
        callsign.getClass();
        SwitchDispatcher task = new SwitchDispatcher(26, record, callsign);
        ((Number) DatabaseExecutor.execute(database, false, true, task)).intValue();
    }

    public final void addRecordEntry(int id, String callsign) {
        callsign.getClass();
        SqlQueryTask task = new SqlQueryTask(id, callsign);
        DatabaseExecutor.execute(database, false, true, task);
    }
}
