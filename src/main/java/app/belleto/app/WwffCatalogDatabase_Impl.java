/*
 * Concrete catalog database for two tables, with no auto migrations and no type converters. Its
 * DAO is built lazily and wired to this database and to two cache objects before it is published.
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

import unnamed.DatabaseOpenDelegate;
import unnamed.LruCache2;
import unnamed.RadioStartupHelper;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;

public final class
WwffCatalogDatabase_Impl
        extends WwffCatalogDatabase {
    /**
     * Volatile so the unlocked read in wwffDao sees a DAO whose fields are already set.
     */
    public volatile RadioStartupHelper
            wwffDao;

    @Override
    public final SchemaCallback
    createOpenDelegate() {
        return new DatabaseOpenDelegate(this);
    }

    @Override
    public final TableObserverRegistry
    createInvalidationTracker() {
        Map<String, String> shadows =
                new HashMap<>(0);
        Map<String, Set<String>> views =
                new HashMap<>(0);
        // Only these two tables are registered with the tracker, with no shadow tables or views.
        return new TableObserverRegistry(
                this,
                shadows,
                views,
                "wwff_references",
                "wwff_catalog_state");
    }

    @Override
    public final List
    createAutoMigrations(
            LinkedHashMap specs) {
        return new ArrayList<>();
    }

    @Override
    public final Set
    getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map<
            Class<?>,
            List<Class<?>>>
    getRequiredTypeConverters() {
        Map<
                Class<?>,
                List<Class<?>>>
                converters =
                new HashMap<>();
        // The DAO class is registered with an empty list, meaning it needs no type converters.
        converters.put(
                RadioStartupHelper.class,
                Collections.emptyList());
        return converters;
    }

    /**
     * Double-checked creation: the unlocked fast path, then the lock on this object and a second
     * check.
     */
    @Override
    public final RadioStartupHelper
    wwffDao() {
        if (wwffDao != null) {
            return wwffDao;
        }
        synchronized (this) {
            if (wwffDao == null) {
                RadioStartupHelper dao =
                        new RadioStartupHelper();
                // All three fields are set before the DAO is stored in the field, so other threads
                // never see it partly wired.
                dao.database = this;
                dao.referenceCache =
                        new LruCache2(19);
                dao.stateCache =
                        new LruCache2(20);
                wwffDao = dao;
            }
            return wwffDao;
        }
    }
}
