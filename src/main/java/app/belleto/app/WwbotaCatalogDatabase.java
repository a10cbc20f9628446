/*
 * Abstract catalog database that declares one DAO and a shared, volatile INSTANCE field.
 */
package app.belleto.app;

import unnamed.ExchangeBuilder;
import unnamed.Scheduler;

public abstract class WwbotaCatalogDatabase
        extends Scheduler {

    public abstract ExchangeBuilder
    wwbotaDao();

    public static volatile
    WwbotaCatalogDatabase INSTANCE;

    public WwbotaCatalogDatabase() {
    }
}
