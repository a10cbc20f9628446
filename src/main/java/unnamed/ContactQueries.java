package unnamed;

import java.util.List;

/** Reads of the operator database about one logged contact. */
public final class ContactQueries {
    private ContactQueries() {
    }

    /**
     * The receipts that the upload services (QRZ Logbook, Club Log, LoTW) left for the QSO, as
     * ServiceReceipt rows in time order; empty when none reported on it.
     */
    public static List collectExternalContacts(OperatorDao dao, String qsoRecordId) {
        return (List) DatabaseExecutor.run(dao.db, true, false, new SyncQueryTask(20, qsoRecordId));
    }
}
