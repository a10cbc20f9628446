/*
 * Concrete catalog database that watches two tables, declares no auto migrations or type
 * converters, and builds its single QsoLogStore lazily under this object's lock.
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
import unnamed.QsoLogStore;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;

public final class SotaCatalogDatabase_Impl extends SotaCatalogDatabase {
  /**
   * Volatile so the fast path in sotaDao reads a fully constructed store.
   */
  public volatile QsoLogStore sotaDao;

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
    // Only these two tables are registered with the invalidation tracker.
    return new TableObserverRegistry(this, _shadowTablesMap, _viewTables, "sota_summits", "sota_catalog_state");
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(QsoLogStore.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  /**
   * Double-checked creation, so only one QsoLogStore is ever built for this database object.
   */
  @Override
  public final QsoLogStore sotaDao() {
    if (sotaDao != null) {
      return sotaDao;
    } else {
      synchronized(this) {
        if(sotaDao == null) {
          sotaDao = new QsoLogStore(this);
        }
        return sotaDao;
      }
    }
  }
}
