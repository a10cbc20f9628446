/*
 * Concrete local cache database. It gives the base class a change registry over three named cache
 * tables, a schema callback bound to itself, and no automatic migrations or required migration
 * specs. It creates its one CacheStore on the first call to the accessor.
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

import unnamed.CacheStore;
import unnamed.DatabaseSchemaCallback;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;

public final class LocalCacheDatabase_Impl extends LocalCacheDatabase {
    public volatile CacheStore callsignCacheDao;

    @Override
    public final TableObserverRegistry createInvalidationTracker() {
        return new TableObserverRegistry(
                this,
                new HashMap(0),
                new HashMap(0),
                "callsign_hash_cache",
                "activity_reference_cache",
                "local_cache_migration_state");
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
        // CacheStore is registered with an empty list, declaring that it needs no type converters.
        converters.put(
                CacheStore.class,
                Collections.emptyList());
        return converters;
    }

    @Override
    public final CacheStore callsignCacheDao() {
        // Lock-free return once the volatile field has been set.
        if (this.callsignCacheDao != null) {
            return this.callsignCacheDao;
        }
        synchronized (this) {
            // The second check under the lock keeps racing callers from building two CacheStore
            // instances; later callers get the first one.
            if (this.callsignCacheDao == null) {
                this.callsignCacheDao = new CacheStore(this);
            }
            return this.callsignCacheDao;
        }
    }
}
