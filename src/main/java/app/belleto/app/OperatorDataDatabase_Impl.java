/*
 * Concrete subclass of OperatorDataDatabase that supplies the open delegate, no auto migrations
 * and no required auto-migration specs. It also lists the tables the invalidation tracker watches,
 * maps both DAO types to empty converter lists, and creates each DAO lazily, once per database
 * object.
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
import unnamed.OperatorDao;
import unnamed.SchemaCallback;
import unnamed.TableObserverRegistry;
import unnamed.WatchRuleDao;

public final class OperatorDataDatabase_Impl
        extends OperatorDataDatabase {
    /**
     * Volatile so the double-checked getters below publish each DAO safely across threads.
     */
    public volatile OperatorDao operatorDao;
    public volatile WatchRuleDao watchRuleDao;

    @Override
    public final SchemaCallback createOpenDelegate() {
        return new DatabaseOpenDelegate(this);
    }

    /**
     * No auto migrations here; schema changes come only through the migration list in
     * OperatorDataDatabase.
     */
    @Override
    public final List createAutoMigrations(
            LinkedHashMap autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final TableObserverRegistry createInvalidationTracker() {
        // No shadow tables or views; only the tables named in this call are registered with the
        // tracker, so a new table must be added here to be tracked.
        Map<String, String> mapOfShadowingTables = new HashMap<>(0);
        Map<String, Set<String>> mapOfViews = new HashMap<>(0);
        return new TableObserverRegistry(this, mapOfShadowingTables, mapOfViews, "operator_activity_sessions", "operator_qsos", "operator_runtime_state", "operator_station_state", "operator_qso_transactions", "operator_qso_events", "operator_qso_timelines", "qso_service_events", "operator_pending_qsos", "operator_cq_candidate_overrides", "operator_station_ignores", "operator_migration_state", "qrz_logbook_books", "qrz_logbook_sync", "clublog_sync", "lotw_sync", "clublog_history_progress", "clublog_history_reviews", "lotw_history_progress", "lotw_history_reviews", "operator_activation_references", "operator_qso_activity_references", "operator_transaction_activity_references", "operator_activation_spot_state", "operator_location_reference_confirmations", "watch_rules", "watch_rule_cooldowns");
    }

    @Override
    public final Map getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Both DAO classes are registered with an empty list, meaning they need no type
        // converters.
        typeConvertersMap.put(OperatorDao.class, Collections.<Class<?>>emptyList());
        typeConvertersMap.put(WatchRuleDao.class, Collections.<Class<?>>emptyList());
        return typeConvertersMap;
    }

    @Override
    public final OperatorDao operatorDao() {
        if (operatorDao != null) {
            return operatorDao;
        } else {
            synchronized(this) {
                if(operatorDao == null) {
                    operatorDao = new OperatorDao(this);
                }
                return operatorDao;
            }
        }
    }

    @Override
    public final WatchRuleDao watchRuleDao() {
        // Same lazy, single-instance creation as operatorDao.
        if (watchRuleDao != null) {
            return watchRuleDao;
        } else {
            synchronized(this) {
                if(watchRuleDao == null) {
                    watchRuleDao = new WatchRuleDao(this);
                }
                return watchRuleDao;
            }
        }
    }
}
