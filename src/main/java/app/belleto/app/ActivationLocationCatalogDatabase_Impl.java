/*
 * Concrete activation-location catalog database. It gives the base class a change registry over
 * four named tables, a schema callback bound to itself, no automatic migrations and no required
 * migration specs. It creates its one DecodeQueue lazily, on the first call to the accessor.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DatabaseSchemaCallback;
import unnamed.DecodeQueue;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;

public final class ActivationLocationCatalogDatabase_Impl extends ActivationLocationCatalogDatabase {
    public volatile DecodeQueue activationLocationDao;

    @Override
    public final TableObserverRegistry createInvalidationTracker() {
        return new TableObserverRegistry(
                this,
                new HashMap(0),
                new HashMap(0),
                "activation_locations",
                "activation_catalog_references",
                "location_program_references",
                "activation_location_catalog_state");
    }

    @Override
    public final SchemaCallback createOpenHelper() {
        return new DatabaseSchemaCallback(this);
    }

    @Override
    public final List createAutoMigrations(LinkedHashMap spec) {
        return new ArrayList();
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        HashMap converters = new HashMap();
        // Registers DecodeQueue with an empty converter list, declaring that it needs no type
        // converters.
        converters.put(
                DecodeQueue.class,
                Collections.emptyList());
        return converters;
    }

    @Override
    public final DecodeQueue activationLocationDao() {
        // Fast path: once the volatile field is set, callers return it without taking the lock.
        if (this.activationLocationDao != null) {
            return this.activationLocationDao;
        }
        synchronized (this) {
            // Rechecked under the lock so two threads that both passed the first check still
            // create only one DecodeQueue; the second thread gets the first one's instance.
            if (this.activationLocationDao == null) {
                this.activationLocationDao = new DecodeQueue(this);
            }
            return this.activationLocationDao;
        }
    }
}
