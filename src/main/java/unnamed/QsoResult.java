package unnamed;

/**
 * Outcome of a QSO log write: 1 logged, 2 logged as a duplicate of an existing record, 3 rejected
 * as invalid, 4 failed (queue or storage unavailable). message says why for anything but 1.
 */
public final class QsoResult {
    public final int resultCode;
    public final QsoRecord2 record;
    public final QsoRecord2 qso;
    public final String message;
    public final boolean logged;

    public QsoResult(int resultCode, QsoRecord2 record, String message, boolean logged) {
        this.resultCode = resultCode;
        this.record = record;
        this.qso = record;
        this.message = message == null ? "" : message;
        this.logged = logged;
    }

    public boolean isLogged() {
        return logged;
    }
}
