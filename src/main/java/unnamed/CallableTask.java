/*
 * Runs one of several persistence jobs, picked by kind, with arg0 and arg1 cast to the types that
 * branch needs. Kind 0 saves activation upload flags under a shared lock, bumping a revision and
 * restoring the old state if the save fails. Kinds 1 and 2 write QSO records as JSON to their log
 * files. Kind 3 stores a map-source choice in SharedPreferences and kind 4 deletes a QSO row
 * through the database executor. Any other kind stores terrain antenna settings. Kinds 3 and the
 * default try to roll the stored value back when a commit fails.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import android.content.SharedPreferences;

import org.json.JSONException;

/**
 * kind decides both the branch in call() and the runtime types arg0 and arg1 must have; a
 * mismatched pair fails with ClassCastException at the cast, and every kind above 4 or below 0
 * lands in the terrain-settings branch.
 */
public final class CallableTask implements Callable {
    public final int kind;
    public final Object arg0;
    public final Object arg1;

    public CallableTask(int kind, Object arg0, Object arg1) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (kind) {
            case 0: {
                ActivationController controller = (ActivationController) arg0;
                StatusFlags workSummary = (StatusFlags) arg1;
                ActivityStateStore store = (ActivityStateStore) ((NetworkClockSync) ((AppSupport) controller.context).primary).owner;
                ReentrantLock reentrantLock = ActivityStateStore.LOCK;
                // ActivityStateStore.LOCK is static, so reload, update, revision bump and save run
                // as one step against every other holder of that lock, whichever store instance it
                // uses.
                reentrantLock.lock();
                Activation saved;
                try {
                    // Reloading first makes updateOptions build on the latest stored revision
                    // rather than a stale in-memory one.
                    store.reloadRevision();
                    LocalCacheStore state = store.stateHolder;
                    saved = (Activation) state.delegate;
                    // prevRevision is kept with saved so a failed save can put back both the state
                    // and its revision.
                    long prevRevision = store.revision;
                    Activation next = state.updateOptions(workSummary);
                    long j = store.revision;
                    // The revision wraps to 1 instead of overflowing to a negative number: 5
                    // becomes 6, but Long.MAX_VALUE becomes 1.
                    if (j != Long.MAX_VALUE) {
                        store.revision = j + 1;
                    } else {
                        store.revision = 1;
                    }
                    // On a failed save, saved stays the old Activation, so the flag comparison
                    // below sees the old flags and fails unless they already matched.
                    if (store.saveState(next)) {
                        saved = next;
                    } else {
                        store.restore(saved, prevRevision);
                    }
                } finally {
                    // The snapshot is rebuilt in finally from whatever stateHolder holds now, so
                    // it matches the store even when updateOptions or saveState throws.
                    store.snapshot = new TimedKey2((Activation) store.stateHolder.delegate, store.revision);
                    ActivityStateStore.LOCK.unlock();
                }
                // Only report success when the stored settings match the requested ones
                if (saved.flags.transmitting == workSummary.transmitting && saved.flags.receiving == workSummary.receiving && saved.flags.armed == workSummary.armed) {
                    return saved;
                }
                // Reached when the save failed or the stored flags differ from the requested ones;
                // the null return is used only if illegalState returns.
                Errors.illegalState("Activation upload settings were not saved durably");
                return null;
            }
            case 1: {
                LogbookStore controller2 = (LogbookStore) arg0;
                ArrayList records = (ArrayList) arg1;
                QsoLogStore archive = controller2.logFile;
                archive.getClass();
                // Null entries are skipped and never counted, so the result lies between 0 and the
                // list size.
                int size = records.size();
                int i = 0;
                int index = 0;
                while (index < size) {
                    QsoRecord2 entry = (QsoRecord2) records.get(index);
                    index++;
                    if (entry != null) {
                        File targetFile = archive.logFileFor(entry);
                        ((SpotSupport) archive.cache).getClass();
                        // Each record's JSON goes to the file logFileFor picks for it; only
                        // records for which digestCache returns true add to the count.
                        if (DedupLogWriter.digestCache(targetFile, entry.toJson().toString())) {
                            i++;
                        }
                    }
                }
                return i;
            }
            case 2: {
                LogbookStore controller3 = (LogbookStore) arg0;
                QsoRecord2 entry2 = (QsoRecord2) arg1;
                QsoLogStore archive2 = controller3.logFile;
                if (entry2 != null) {
                    ((SpotSupport) archive2.cache).getClass();
                    String json = entry2.toJson().toString();
                    // The record goes first to the file held in archive2.settings and then to its
                    // own log file; only the first write's result is returned, the second is
                    // ignored.
                    boolean changed2 = DedupLogWriter.digestCache((File) archive2.settings, json);
                    File targetFile2 = archive2.logFileFor(entry2);
                    DedupLogWriter.digestCache(targetFile2, json);
                    return changed2;
                }
                // A null entry is reported through throwIllegalMessage; the null return follows
                // only if that call returns.
                archive2.getClass();
                RemoteDataLoader.throwIllegalMessage("QSO entry is required.");
                return null;
            }
            case 3: {
                HistoryImporter controller4 = (HistoryImporter) arg0;
                MapProvider selection = (MapProvider) arg1;
                SharedPreferences preferences = (SharedPreferences) controller4.source;
                boolean ok = true;
                // Without preferences there is nothing to store, and the branch reports success.
                if (preferences == null) {
                    return ok;
                }
                String str = "map_source_selection_v1";
                String previousSelection;
                try {
                    // The old value is read first, defaulting to "automatic", so it can be written
                    // back; if even reading fails, the branch returns false without writing.
                    previousSelection = preferences.getString(str, "automatic");
                } catch (RuntimeException | LinkageError unused) {
                    controller4.logWarning("Map-source preferences are unavailable.");
                    ok = false;
                    return ok;
                }
                try {
                    // commit() writes synchronously and reports whether it reached storage; an
                    // exception from edit or commit falls through to the same failure path as a
                    // false result.
                    if (preferences.edit().putString(str, selection.id).commit()) {
                        return ok;
                    }
                } catch (RuntimeException | LinkageError unused) {
                }
                ok = false;
                controller4.logWarning("Map-source selection is active for this session but could not be saved.");
                try {
                    // The rollback writes the previous selection back; the branch returns false
                    // whether or not it succeeds.
                    if (!preferences.edit().putString(str, previousSelection).commit()) {
                        controller4.logWarning("Map-source preference rollback could not be confirmed durably.");
                    }
                } catch (RuntimeException | LinkageError unused2) {
                    controller4.logWarning("Map-source preference rollback unavailable.");
                }
                return ok;
            }
            case 4: {
                QsoLogRepository repository = (QsoLogRepository) arg0;
                String recordId = (String) arg1;
                // Deletes the stored QSO row of that record id (deleteOperatorQso); the result is
                // the changed-row count.
                return DatabaseExecutor.execute(repository.qsoDao.db, false, true, new SyncQueryTask(17, recordId));
            }
            default: {
                RadioOperatingController controller5 = (RadioOperatingController) arg0;
                ObserverConditions settings = (ObserverConditions) arg1;
                SettingsStore store2 = (SettingsStore) controller5.first;
                SharedPreferences preferences2 = store2.preferences;
                // The stored settings are loaded before writing so a failed commit can restore
                // them.
                ObserverConditions previous = store2.loadTerrainSettings();
                boolean ok = true;
                try {
                    // SharedPreferences has no double setter, so the height is stored as its raw
                    // long bits; both keys go out in one commit.
                    boolean persisted = preferences2.edit().putLong("terrain_antenna_height_meters_bits", Double.doubleToRawLongBits(settings.antennaHeightMeters)).putString("terrain_antenna_configuration", CodeUtils.antennaTypeName(settings.propagationMode)).commit();
                    if (persisted) {
                        return ok;
                    }
                } catch (RuntimeException | LinkageError unused) {
                }
                // Roll back to the previously stored terrain settings
                try {
                    preferences2.edit().putLong("terrain_antenna_height_meters_bits", Double.doubleToRawLongBits(previous.antennaHeightMeters)).putString("terrain_antenna_configuration", CodeUtils.antennaTypeName(previous.propagationMode)).commit();
                } catch (RuntimeException | LinkageError unused2) {
                }
                // false is returned after any failed or throwing commit, whether the rollback
                // worked or not.
                ok = false;
                return ok;
            }
        }
    }
}
