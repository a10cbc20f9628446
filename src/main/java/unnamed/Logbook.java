package unnamed;

import java.util.concurrent.Executor;

/**
 * The activity's QSO logbook: the repository that turns its rows into QSO objects, the operator
 * database DAO the rows live in (station state, QSO transactions and their events, stored QSOs)
 * and the executor that logbook work runs on, one job after another, off the UI thread. The
 * closeout service hands its work here too.
 */
public final class Logbook implements Executor {
    public final QsoRepository repository;
    public final OperatorDao dao;
    public final Executor executor;

    public Logbook(QsoRepository repository, OperatorDao dao, Executor executor) {
        this.repository = repository;
        this.dao = dao;
        this.executor = executor;
    }

    /** Queues the job on the logbook's executor; a refused job throws to the caller. */
    @Override
    public void execute(Runnable job) {
        executor.execute(job);
    }
}
