/*
 * Concrete cache database that tracks one table, declares no auto migrations or type converters,
 * and builds its DAO lazily. The DAO is wired to this database and to a cache object.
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

import unnamed.AppSupport;
import unnamed.DatabaseOpenDelegate;
import unnamed.LruCache2;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;

public final class QrzCacheDatabase_Impl extends QrzCacheDatabase {
  /**
   * Volatile so the lock-free read in stationCacheDao sees a fully wired DAO.
   */
  public volatile AppSupport stationCacheDao;

  @Override
  public final SchemaCallback createOpenDelegate() {
    return new DatabaseOpenDelegate(this);
  }

  @Override
  public final List createAutoMigrations(
      LinkedHashMap autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    final Set _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final TableObserverRegistry createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // qrz_station_cache is the only table registered with the tracker.
    return new TableObserverRegistry(this, _shadowTablesMap, _viewTables, "qrz_station_cache");
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppSupport.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final AppSupport stationCacheDao() {
    if (stationCacheDao != null) {
      return stationCacheDao;
    } else {
      synchronized(this) {
        if(stationCacheDao == null) {
          AppSupport dao = new AppSupport();
          // As a DAO, AppSupport keeps its database in primary and its insert adapter in
          // secondary (SwitchDispatcher kind 21 writes through secondary).
          dao.primary = this;
          dao.secondary = new LruCache2(10);
          stationCacheDao = dao;
        }
        return stationCacheDao;
      }
    }
  }
}
