package unnamed;

/**
 * The database write of a pending QSO, which ExternalCalls.record runs before it settles the
 * legacy journal: the QSO goes into the operator log (a copy stored before is kept, so a repeated
 * recovery adds no second row), then its timeline is written from the operating state. A failure
 * propagates, so the contact is reported as not saved. kind 7 is the recovery write of logQso.
 */
public final class ActivityLogWriteAttempt implements Runnable {
    public final QsoLogRepository repository;
    public final ActivityLog state;
    public final Descriptor write;
    public final int kind;

    public ActivityLogWriteAttempt(QsoLogRepository repository, ActivityLog state, Descriptor write, int kind) {
        this.repository = repository;
        this.state = state;
        this.write = write;
        this.kind = kind;
    }

    @Override
    public final void run() {
        QsoWriteResult written = repository.insertQso(write.record);
        QsoRecord2 stored = written.record;
        repository.writeRecord(stored, stored.recordId, state);
    }
}
