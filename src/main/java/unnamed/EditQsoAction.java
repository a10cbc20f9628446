package unnamed;

/**
 * The QSO edit run in QsoLogRepository.replaceQso's transaction: kind 25 is OperatorTaskRunnable's
 * updateQsoRecord (the stored row rewritten in place, its sync links and references refreshed).
 */
public final class EditQsoAction implements Runnable {
    public final QsoLogRepository repository;
    public final QsoRecord2 original;
    public final QsoRecord2 replacement;
    public final int kind;

    public EditQsoAction(QsoLogRepository repository, QsoRecord2 original, QsoRecord2 replacement, int kind) {
        this.repository = repository;
        this.original = original;
        this.replacement = replacement;
        this.kind = kind;
    }

    @Override
    public void run() {
        new OperatorTaskRunnable(repository, original, replacement, kind).run();
    }
}
