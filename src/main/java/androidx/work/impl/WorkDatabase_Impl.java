/*
 * Supplies the Room hooks WorkDatabase needs: the open delegate, an invalidation tracker over
 * seven tables, no auto migrations, and an empty type-converter list for each of the three DAOs.
 * The three DAO getters share one lock, this instance, and each builds its DAO through
 * WorkDaoFactory at most once; after that, callers read the volatile field without locking.
 */
package androidx.work.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CallsignRecordStore;
import unnamed.DatabaseOpenDelegate;
import unnamed.DependencyStore;
import unnamed.JobIdDao;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;
import unnamed.WorkDaoFactory;

/**
 * Binds WorkManager's tables and creates each DAO lazily through WorkDaoFactory.
 */
public final class WorkDatabase_Impl extends WorkDatabase {
    public volatile CallsignRecordStore workSpecDao;
    public volatile DependencyStore dependencyDao;
    public volatile JobIdDao preferenceDao;

    @Override
    public final SchemaCallback createOpenDelegate() {
        return new DatabaseOpenDelegate(this);
    }

    @Override
    public final TableObserverRegistry createInvalidationTracker() {
        // Both maps stay empty: no shadow tables and no views are tracked, only the seven tables
        // named below.
        Map<String, String> shadows = new HashMap<>(0);
        Map<String, Set<String>> views = new HashMap<>(0);
        return new TableObserverRegistry(this, shadows, views,
                "Dependency", "WorkSpec", "WorkTag", "SystemIdInfo", "WorkName", "WorkProgress",
                "Preference");
    }

    @Override
    public final List createAutoMigrations(LinkedHashMap specs) {
        // A new empty list on each call, so no auto migrations run whatever specs are passed in.
        return new ArrayList<>();
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map<Class<?>, List<Class<?>>> converters = new HashMap<>();
        converters.put(CallsignRecordStore.class, Collections.emptyList());
        converters.put(DependencyStore.class, Collections.emptyList());
        converters.put(JobIdDao.class, Collections.emptyList());
        return converters;
    }

    // Each DAO is built once; the volatile field is set only after the DAO is complete.
    @Override
    public final CallsignRecordStore B() {
        // Fast path: once set, the volatile field is read without taking the lock.
        if (workSpecDao != null) {
            return workSpecDao;
        }
        synchronized (this) {
            // Checked again under the lock, since another thread may have built the DAO between
            // the first check and entering the block; without it two DAOs could be created.
            if (workSpecDao == null) {
                workSpecDao = (CallsignRecordStore) new WorkDaoFactory(this, 0).create();
            }
            return workSpecDao;
        }
    }

    @Override
    public final DependencyStore w() {
        if (dependencyDao != null) {
            return dependencyDao;
        }
        synchronized (this) {
            if (dependencyDao == null) {
                // Same double-checked pattern as B(), guarded by the same lock on this instance.
                dependencyDao = (DependencyStore) new WorkDaoFactory(this, 1).create();
            }
            return dependencyDao;
        }
    }

    @Override
    public final JobIdDao x() {
        if (preferenceDao != null) {
            return preferenceDao;
        }
        synchronized (this) {
            if (preferenceDao == null) {
                preferenceDao = (JobIdDao) new WorkDaoFactory(this, 6).create();
            }
            return preferenceDao;
        }
    }
}
