package unnamed;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Where the activity's pending QSOs are kept between runs: the operator database's DAO, the
 * executor its upkeep (the prune of stale rows) runs on, and the activation the station operates
 * under now, which restored QSOs are matched against.
 */
public final class QsoRepository {
    public final OperatorDao dao;
    public final Executor executor;
    public final Supplier<Activation> activation;

    public QsoRepository(OperatorDao dao, Executor executor, Supplier<Activation> activation) {
        this.dao = dao;
        this.executor = executor;
        this.activation = activation;
    }

    /**
     * The activation a restored QSO belongs to: the current program activation when the QSO started
     * within it, otherwise the normal log.
     */
    public Activation toSession(PendingQsoRow row) {
        Activation current = activation == null ? null : activation.get();
        if (current == null || !current.isProgramActivation()) {
            return Activation.normal();
        }
        boolean started = row.startedAt >= current.startMs;
        boolean notEnded = current.endMs <= 0L || row.startedAt <= current.endMs;
        return started && notEnded ? current : Activation.normal();
    }
}
