package app.belleto.app;

import unnamed.QsoLogStore;
import unnamed.Scheduler;
import unnamed.SotaCatalogDao;

/**
 * Implemented by SotaCatalogDatabase_Impl, one store per database.
 */
public abstract class SotaCatalogDatabase
        extends Scheduler {
    public abstract QsoLogStore sotaDao();

    public abstract SotaCatalogDao catalogDao();

    public static volatile SotaCatalogDatabase instance;
}
