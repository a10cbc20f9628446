/*
 * Abstract catalog database that declares one DAO and a shared, volatile instance field.
 */
package app.belleto.app;

import unnamed.QsoLogStore;
import unnamed.Scheduler;

public abstract class SotaCatalogDatabase
        extends Scheduler {
    public abstract QsoLogStore sotaDao();

    public static volatile SotaCatalogDatabase instance;
}
