/*
 * Starts or stops a LoTW history import on the sync manager, depending on mode: 0 starts, and any
 * other value asks for a stop. The manager's importActive flag keeps two imports from running at
 * once. A second flag, programStates, is cleared on start and set on stop, and the start path also
 * bumps the manager's generation counter.
 */
package unnamed;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class LotwHistoryTask implements Runnable {
   public final int mode;
   public final QsoSyncManager owner;

   public LotwHistoryTask(QsoSyncManager owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      QsoSyncManager manager = this.owner;
      switch (mode) {
         case 0:
            // compareAndSet lets only one start through; a start while an import is active just
            // publishes a notice.
            if (!((AtomicBoolean)manager.importActive).compareAndSet(false, true)) {
               manager.publishStatus("LoTW history import is already running.", true);
            } else {
               ((AtomicBoolean)manager.programStates).set(false);
               ((AtomicLong)manager.generation).incrementAndGet();
               manager.publishStatus("Checking LoTW report access and saved import progress…", false);
               // Today's date comes from the shared millisecond clock. It is formatted and parsed
               // back into a LocalDate, then handed to the first task.
               long nowMillis = Clock.millisSource.getAsLong();
               LocalDate today = LocalDate.parse(DateUtils.format(DateUtils.dateFormatter, nowMillis));
               RadioStartupHelper host = (RadioStartupHelper)manager.context;
               IndexedTask task = new IndexedTask(11, manager, today);
               // If the store refuses the task, stopImport is called at once with the reason.
               if (!((ScopedTasks)((LogbookRepository)host.state).store).submit(task, "lotw-history-account")) {
                  manager.stopImport("LoTW history import could not start while BelleTo is stopping.");
               }
            }
            break;
         default:
            if (((AtomicBoolean)manager.importActive).get()) {
               ((AtomicBoolean)manager.programStates).set(true);
               // The import stops at once when a scheduled retry was cancelled. Otherwise a report
               // is under way, and the user is told the import ends after it.
               if (manager.cancelScheduledRetry()) {
                  manager.stopImport("LoTW history import stopped.");
               } else {
                  manager.publishStatus("LoTW history import will stop after the current report.", true);
               }
            }
      }
   }
}
