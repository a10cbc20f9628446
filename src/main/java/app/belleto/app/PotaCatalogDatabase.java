package app.belleto.app;

import unnamed.LogbookRepository;
import unnamed.Scheduler;

public abstract class PotaCatalogDatabase extends Scheduler {
    public static volatile PotaCatalogDatabase instance;

    /**
     * Implemented by PotaCatalogDatabase_Impl, one repository per database.
     */
    public abstract LogbookRepository potaDao();

    /** The catalog DAO under the name the catalog repository uses for both catalogs. */
    public LogbookRepository catalogDao() {
        return potaDao();
    }

}
