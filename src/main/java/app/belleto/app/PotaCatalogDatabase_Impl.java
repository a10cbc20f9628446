/*
 * Concrete catalog database for two tables, with no auto migrations, no shadow tables or views,
 * and no type converters. Its single DAO is created lazily and shared for the lifetime of this
 * database object.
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
import unnamed.LogbookRepository;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;

public final class PotaCatalogDatabase_Impl extends PotaCatalogDatabase {
  /**
   * Volatile so the unlocked check in potaDao sees a fully constructed repository.
   */
  public volatile LogbookRepository potaDao;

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
    // A fresh empty set on every call, so callers never share it.
    final Set _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final TableObserverRegistry createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are registered with the invalidation tracker.
    return new TableObserverRegistry(this, _shadowTablesMap, _viewTables, "pota_parks", "pota_catalog_state");
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LogbookRepository.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  /**
   * Double-checked creation under this object's lock, so concurrent first calls still yield a
   * single LogbookRepository.
   */
  @Override
  public final LogbookRepository potaDao() {
    if (potaDao != null) {
      return potaDao;
    } else {
      synchronized(this) {
        if(potaDao == null) {
          potaDao = new LogbookRepository(this);
        }
        return potaDao;
      }
    }
  }
}
