package unnamed;

import java.util.concurrent.Callable;

/**
 * A logbook write run on the operator database's queue (StoreTask kind 6), told apart by kind:
 * 3 appends one QSO. The outcome goes into the caller's one-element array as well as being
 * returned, since the caller reads the array once submit has returned.
 */
public final class CommandRunner implements Callable<Object> {
    public final QsoLogRepository repository;
    public final WriteResult[] result;
    public final QsoRecord2 entry;
    public final int kind;

    public CommandRunner(QsoLogRepository repository, WriteResult[] result, QsoRecord2 entry, int kind) {
        this.repository = repository;
        this.result = result;
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public Object call() {
        if (kind != 3) {
            throw new IllegalStateException("CommandRunner kind " + kind + " has no action.");
        }
        // Status 1: the QSO was written; 2: its import identity was already stored, and the
        // stored record is reported instead.
        QsoWriteResult written = repository.insertQso(entry);
        WriteResult outcome = new WriteResult(written.status, written.record);
        result[0] = outcome;
        return outcome;
    }
}
