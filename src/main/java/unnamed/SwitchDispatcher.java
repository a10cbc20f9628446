/*
 * One Executable that serves many small actions. The action is picked by the kind given at
 * construction, and first and second are cast to the operand types that case expects. In most
 * cases the execute argument is the database connection. In case 2 it is a Throwable, and in case
 * 6 it is the item to collect. Most cases write second through a store or adapter held by first,
 * and cases 26 and 27 run an UPDATE on workspec directly. A kind that does not match the stored
 * operand types fails with a ClassCastException.
 */
package unnamed;

import kotlin.Unit;

import java.util.ArrayList;

public final class SwitchDispatcher implements Executable {
    /**
     * Each value from 0 to 28 has its own case; any other value falls to the default, which treats
     * first as a PairStore.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchDispatcher(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object execute(Object object) {
        int kind = this.kind;
        // Results vary by case: some return Unit.INSTANCE and others null, case 3 returns the
        // inserted id, and case 26 returns what CallsignFormatter.changes gives. A caller that
        // uses the result must pair with the right kind.
        Unit unit = Unit.INSTANCE;

        Object second = this.second;
        Object first = this.first;

        switch (kind) {
            case 0: {
                // Case 0 ignores first and makes a fresh adapter for each write.
                ClampedSample sample = (ClampedSample) second;
                Database db = (Database) object;
                // The catalog state row's writer is made per write, as ListWriteAction makes its
                // adapters.
                new DatabaseInsertAdapter(0).insert(db, sample);
                return null;
            }
            case 1: {
                QsoLookup lookup = (QsoLookup) first;
                NamePair pair = (NamePair) second;
                Database db = (Database) object;
                lookup.cache.insert(db, pair);
                return unit;
            }
            case 2: {
                HandlerDispatcher host = (HandlerDispatcher) first;
                Runnable task = (Runnable) second;
                // The throwable is not read. This case only cancels any pending posts of the task
                // on the host's handler.
                Throwable cause = (Throwable) object;
                host.handler.removeCallbacks(task);
                return unit;
            }
            case 3: {
                CacheStore clock = (CacheStore) first;
                LabelledTimestamp timestamp = (LabelledTimestamp) second;
                Database db = (Database) object;
                // Returns whatever insertAndReturnId yields for the new timestamp row.
                return clock.adapter.insertAndReturnId(db, timestamp);
            }
            case 4: {
                CacheStore clock = (CacheStore) first;
                ActivityReferenceEntry entry = (ActivityReferenceEntry) second;
                Database db = (Database) object;
                clock.support.insert(db, entry);
                return null;
            }
            case 5: {
                CacheStore clock = (CacheStore) first;
                LocalCacheMigrationState state = (LocalCacheMigrationState) second;
                Database db = (Database) object;
                clock.migrationStore.insert(db, state);
                return null;
            }
            case 6: {
                BoolBase flag = (BoolFlag) first;
                Collector collector = (Collector) second;
                Object item = object;
                // The flag is completed before the item reaches the collector, and that order is
                // kept on every call.
                flag.complete(null);
                collector.collect(item);
                return unit;
            }
            case 7: {
                OperatorDao dao = (OperatorDao) first;
                PendingQsoRecord record = (PendingQsoRecord) second;
                Database db = (Database) object;
                // Cases 7 to 17 (except 9) upsert, which needs the connection to be a
                // DatabaseConnection; any other Database fails here with a ClassCastException.
                dao.pendingQsos.upsert((DatabaseConnection) db, record);
                return null;
            }
            case 8: {
                OperatorDao dao = (OperatorDao) first;
                SpotRecord4 spot = (SpotRecord4) second;
                Database db = (Database) object;
                dao.spotRecords.upsert((DatabaseConnection) db, spot);
                return null;
            }
            case 9: {
                OperatorDao dao = (OperatorDao) first;
                ServiceReceipt receipt = (ServiceReceipt) second;
                Database db = (Database) object;
                // Unlike its neighbouring cases, receipts are inserted rather than upserted.
                dao.receipts.insert(db, receipt);
                return null;
            }
            case 10: {
                OperatorDao dao = (OperatorDao) first;
                Row row = (Row) second;
                Database db = (Database) object;
                dao.rows.upsert((DatabaseConnection) db, row);
                return null;
            }
            case 11: {
                OperatorDao dao = (OperatorDao) first;
                ClublogHistoryProgress progress = (ClublogHistoryProgress) second;
                Database db = (Database) object;
                dao.clublogProgress.upsert((DatabaseConnection) db, progress);
                return null;
            }
            case 12: {
                OperatorDao dao = (OperatorDao) first;
                SnapshotKey key = (SnapshotKey) second;
                Database db = (Database) object;
                dao.snapshotKeys.upsert((DatabaseConnection) db, key);
                return null;
            }
            case 13: {
                OperatorDao dao = (OperatorDao) first;
                SpotState state = (SpotState) second;
                Database db = (Database) object;
                dao.spotStates.upsert((DatabaseConnection) db, state);
                return null;
            }
            case 14: {
                OperatorDao dao = (OperatorDao) first;
                ClublogHistoryReview review = (ClublogHistoryReview) second;
                Database db = (Database) object;
                dao.clublogReviews.upsert((DatabaseConnection) db, review);
                return null;
            }
            case 15: {
                OperatorDao dao = (OperatorDao) first;
                QsoDigest digest = (QsoDigest) second;
                Database db = (Database) object;
                dao.digests.upsert((DatabaseConnection) db, digest);
                return null;
            }
            case 16: {
                OperatorDao dao = (OperatorDao) first;
                Digest digestEntry = (Digest) second;
                Database db = (Database) object;
                dao.entries.upsert((DatabaseConnection) db, digestEntry);
                return null;
            }
            case 17: {
                OperatorDao dao = (OperatorDao) first;
                OperatorMigrationState state = (OperatorMigrationState) second;
                Database db = (Database) object;
                dao.migrationStates.upsert((DatabaseConnection) db, state);
                return null;
            }
            case 18: {
                LogbookRepository repo = (LogbookRepository) first;
                ArrayList list = (ArrayList) second;
                Database db = (Database) object;
                ((LruCache2)repo.cache).putAll(db, list);
                return null;
            }
            case 19: {
                LogbookRepository repo = (LogbookRepository) first;
                Generation generation = (Generation) second;
                Database db = (Database) object;
                ((LruCache2)repo.settings).put(db, generation);
                return null;
            }
            case 20: {
                JobIdDao lookup = (JobIdDao) first;
                PreferenceEntry entry = (PreferenceEntry) second;
                Database db = (Database) object;
                lookup.cache.insert(db, entry);
                return unit;
            }
            case 21: {
                AppSupport support = (AppSupport) first;
                SanitizedRecord record = (SanitizedRecord) second;
                Database db = (Database) object;
                ((LruCache2)support.secondary).put(db, record);
                return null;
            }
            case 22: {
                QsoLogStore store = (QsoLogStore) first;
                ArrayList list = (ArrayList) second;
                Database db = (Database) object;
                ((LruCache2)store.cache).putAll(db, list);
                return null;
            }
            case 23: {
                QsoLogStore store = (QsoLogStore) first;
                Generation generation = (Generation) second;
                Database db = (Database) object;
                ((LruCache2)store.settings).put(db, generation);
                return null;
            }
            case 24: {
                StateHolder holder = (StateHolder) first;
                SystemIdInfo info = (SystemIdInfo) second;
                Database db = (Database) object;
                holder.state.insert(db, info);
                return unit;
            }
            case 25: {
                SourceCache cache = (SourceCache) first;
                NameValuePair pair = (NameValuePair) second;
                Database db = (Database) object;
                cache.buffer.insert(db, pair);
                return unit;
            }
            case 26: {
                CallsignRecord record = (CallsignRecord) first;
                String id = (String) second;
                Database db = (Database) object;
                // The statement is closed in finally, even when binding or execution throws. The
                // result is read on the same connection before the close.
                SqlStatement stmt = db.prepare("UPDATE workspec SET state=? WHERE id=?");
                try {
                    // The state column receives the numeric code that ResultResolver.toStateCode
                    // derives from the record.
                    stmt.bindInt(1, ResultResolver.toStateCode(record));
                    stmt.bindString(2, id);
                    stmt.execute();
                    return CallsignFormatter.changes(db);
                } finally {
                    stmt.close();
                }
            }
            case 27: {
                DataMap data = (DataMap) first;
                String id = (String) second;
                Database db = (Database) object;
                SqlStatement stmt = db.prepare("UPDATE workspec SET output=? WHERE id=?");
                try {
                    DataMap dataMap = DataMap.EMPTY;
                    // The output column receives the data map serialized to bytes.
                    byte[] bytes = ActivationUtils.serializeData(data);
                    stmt.bindBlob(1, bytes);
                    stmt.bindString(2, id);
                    stmt.execute();
                    return unit;
                } finally {
                    stmt.close();
                }
            }
            case 28: {
                CallsignRecordStore store = (CallsignRecordStore) first;
                WorkSpec spec = (WorkSpec) second;
                Database db = (Database) object;
                store.cache.insert(db, spec);
                return unit;
            }
            default: {
                // Reached by every kind outside 0 to 28.
                PairStore store = (PairStore) first;
                RowRecord row = (RowRecord) second;
                Database db = (Database) object;
                store.cache.insert(db, row);
                return unit;
            }
        }
    }
}
