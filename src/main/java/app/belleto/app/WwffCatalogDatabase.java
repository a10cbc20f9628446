/*
 * Abstract catalog database that declares one DAO and a shared, volatile INSTANCE field.
 */
package app.belleto.app;

import unnamed.RadioStartupHelper;
import unnamed.Scheduler;

public abstract class WwffCatalogDatabase
        extends Scheduler {

    public abstract RadioStartupHelper
    wwffDao();

    public static volatile
    WwffCatalogDatabase INSTANCE;

    public WwffCatalogDatabase() {
    }
}
