package unnamed;

import java.util.List;

/**
 * Stores an activation in the operator database: its activity session row and its references.
 * QsoLogRepository.saveActivation runs it inside one database transaction (kind 1), so the row and
 * its references change together.
 */
public final class ActivationSaveAction implements Runnable {
    public final QsoLogRepository repository;
    public final Activation activation;
    public final int kind;

    public ActivationSaveAction(QsoLogRepository repository, Activation activation, int kind) {
        this.repository = repository;
        this.activation = activation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        OperatorDao dao = repository.qsoDao;
        DatabaseExecutor.run(dao.db, false, true,
                new ActivityInsertTask(dao, OperatorActivitySession.fromActivation(activation), 1));
        List<OperatorActivationReference> references = OperatorActivationReference.fromActivation(activation);
        if (!references.isEmpty()) {
            // A saved activation is written again when its metadata changes, so the references
            // are upserted: qsoEventQueries pairs the activation-reference insert with its update.
            DatabaseExecutor.run(dao.db, false, true, connection -> {
                dao.qsoEventQueries.upsertAll((DatabaseConnection) connection, references);
                return null;
            });
        }
    }
}
