package unnamed;

/** Result of a QSO insert: status 1 with the entry as written, 2 with the record already stored. */
public final class QsoWriteResult {
    public final int status;
    public final QsoRecord2 record;

    public QsoWriteResult(int status, QsoRecord2 record) {
        this.status = status;
        this.record = record;
    }

    public boolean isInserted() {
        return status == 1;
    }
}
