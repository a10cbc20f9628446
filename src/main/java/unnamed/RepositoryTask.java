package unnamed;

/**
 * Repository work run on the log store's queue. Kind 0 closes out an ended activation: its row is
 * written again with the end time it now has, in one transaction.
 */
public final class RepositoryTask implements Runnable {
    public final QsoLogRepository repository;
    public final Activation activation;
    public final int kind;

    public RepositoryTask(QsoLogRepository repository, Activation activation, int kind) {
        this.repository = repository;
        this.activation = activation;
        this.kind = kind;
    }

    @Override
    public void run() {
        repository.saveActivation(activation);
    }
}
