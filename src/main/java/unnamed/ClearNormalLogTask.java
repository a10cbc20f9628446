/*
 * Clears the normal QSO log after taking a backup, queues a UI refresh, writes an event and
 * returns a summary for the user. When the logbook has a database, it writes a backup pair,
 * submits a clear task and reloads the log view. Otherwise it runs a LogTask synchronously on the
 * logbook worker with the retained activities. Both paths reduce to a ParksStore whose directory
 * gives the reported backup path.
 */
package unnamed;

import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

public final class ClearNormalLogTask implements StringTask {
   public final QsoLogStore store;
   public final ArrayList retainedActivities;
   public final Button button;
   public final Runnable onDone;
   public final int removedCount;

   public ClearNormalLogTask(QsoLogStore store, ArrayList retainedActivities, Button button, Runnable onDone, int removedCount) {
      this.store = store;
      this.retainedActivities = retainedActivities;
      this.button = button;
      this.onDone = onDone;
      this.removedCount = removedCount;
   }

   @Override
   public final String run() {
      QsoLogStore store = this.store;
      ArrayList retainedActivities = this.retainedActivities;
      Button button = this.button;
      Runnable onDone = this.onDone;
      int removedCount = this.removedCount;
      StateBridge bridge = (StateBridge) store.cache;
      // A single timestamp labels the backup on both paths.
      long now = Clock.source.getAsLong();
      String stamp = bridge.host.formatStamp(now);
      LogbookManager logbook = bridge.host.activity.logbookManager;
      QsoLogRepository database = logbook.database;
      ParksStore backup;
      if (database != null) {
         File file = database.backupPair("pre-clear-normal", stamp);
         QsoLogRepository repository = logbook.database;
         // The clear task is submitted while holding the repository's monitor.
         synchronized (repository) {
            LocalBookHolder db = repository.activityService;
            IntegerQueryTask clearTask = new IntegerQueryTask(repository, 0);
            db.submit(new StoreTask(6, clearTask));
         }
         // The reload runs right after the submission rather than from the task itself.
         logbook.reloadLogView("normal-log clear");
         backup = new ParksStore(file);
      } else {
         LogbookStore worker = logbook.logbookWorker;
         // runSync blocks until the worker returns. A null RootDirectory yields a ParksStore with
         // a null directory, which is reported below as "none".
         RootDirectory root = (RootDirectory) worker.runSync(new LogTask(worker, stamp, retainedActivities, 0));
         backup = new ParksStore(root == null ? null : root.file);
      }
      String backupPath = backup.directory == null ? "none" : backup.directory.getAbsolutePath();
      StateBridge uiBridge = (StateBridge) store.cache;
      UiTask refresh = new UiTask(1, store, button, onDone);
      uiBridge.host.enqueue(refresh);
      StateBridge logBridge = (StateBridge) store.cache;
      String message = "Normal QSO log cleared: removed=" + removedCount + " retainedActivities=" + retainedActivities.size() + " backup="
            + backupPath;
      logBridge.host.logEvent(message);
      // The suffix is empty only when removedCount is exactly 1, so 0 and 2 both get the plural
      // "QSOs".
      return CodeUtils.appendThree(new StringBuilder("Normal log cleared: ").append(removedCount).append(" QSO"), removedCount == 1 ? "" : "s",
            " removed; activation logs retained.\nBackup: ", backupPath);
   }
}
