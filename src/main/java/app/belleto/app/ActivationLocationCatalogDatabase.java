/*
 * Declares the abstract database type behind one data-access accessor, with two shared
 * VersionMigration constants and a volatile slot for a process-wide instance.
 */
package app.belleto.app;

import unnamed.DecodeQueue;
import unnamed.Scheduler;
import unnamed.VersionMigration;

abstract class ActivationLocationCatalogDatabase extends Scheduler {
    public static final VersionMigration migration1To3 = new VersionMigration(1, 3, 10);
    public static final VersionMigration migration2To3 = new VersionMigration(2, 3, 11);
    public static volatile ActivationLocationCatalogDatabase instance;

    public abstract DecodeQueue activationLocationDao();
}
