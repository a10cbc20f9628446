package unnamed;

import app.belleto.app.PotaCatalogDatabase_Impl;

import java.util.List;

/**
 * Makes a fully stored and checked park catalog generation the active one, inside the catalog
 * database's transaction: the state row (id 1) points at the new generation with its park count,
 * check time and the download's validators, and every other generation's parks are removed.
 */
public final class SessionFinisher implements Runnable {
    public final CatalogRepository repository;
    public final long session;
    public final List snapshot;
    public final long startMillis;
    public final String name;
    public final String label;

    public SessionFinisher(CatalogRepository repository, long session, List snapshot, long startMillis,
            String name, String label) {
        this.repository = repository;
        this.session = session;
        this.snapshot = snapshot;
        this.startMillis = startMillis;
        this.name = name;
        this.label = label;
    }

    @Override
    public void run() {
        LogbookRepository dao = (LogbookRepository) repository.dao;
        PotaCatalogDatabase_Impl database = (PotaCatalogDatabase_Impl) dao.database;
        PotaCatalogState state = new PotaCatalogState(1, session, snapshot.size(), startMillis, Clock.now(), name, label);
        DatabaseExecutor.perform(database, false, true, new StoreWriteCall(1, dao, state));
        // Only now, with the new generation recorded as active, are the older generations dropped.
        DatabaseExecutor.perform(database, false, true, new DatabaseJob(6, session));
    }
}
