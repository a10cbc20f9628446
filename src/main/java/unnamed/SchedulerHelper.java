/*
 * Gathers work specs with three database queries and passes them to schedulers, grouped by whether
 * each scheduler is limited. scheduleWork runs the queries after workDatabase.b(), calls u() once
 * they finish and calls p() in every case. It passes two of the result lists to scheduleAll, then
 * merges them. scheduleAll has the record store delete expired records for each spec, using the
 * current time and the spec's id. notifyMatching then sends the merged list to limited schedulers
 * and the remaining list to the rest.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class SchedulerHelper {
    public static final String TAG = TaggedLogger.tagFor("Schedulers");

    /**
     * An empty list skips reading the clock; every spec is checked against one shared timestamp.
     */
    public static void scheduleAll(CallsignRecordStore workSpecDao, List list) {
        if (list.size() > 0) {
            long currentTimeMillis = System.currentTimeMillis();
            for (WorkSpec schedule : (List<WorkSpec>) list) {
                workSpecDao.deleteExpiredRecords(currentTimeMillis, schedule.id);
            }
        }
    }

    public static void scheduleWork(RadioOperatingController configuration, WorkDatabase workDatabase, List list) {
        // A null or empty scheduler list returns before any database work.
        if (list == null || list.isEmpty()) {
            return;
        }
        CallsignRecordStore workSpecDao = workDatabase.B();
        new ArrayList<>();
        workDatabase.b();
        List otherWork;
        List pendingWork;
        try {
            ApiClient database = workSpecDao.database;
            ApiClient database1 = workSpecDao.database;
            List scheduledWork = (List) DatabaseExecutor.runQuery(database, true, false, new DatabaseQuery3(20));
            scheduleAll(workSpecDao, scheduledWork);
            otherWork = (List) DatabaseExecutor.runQuery(database1, true, false, new DatabaseQuery3(23));
            pendingWork = (List) DatabaseExecutor.runQuery(database1, true, false, new DatabaseQuery3(25));
            scheduleAll(workSpecDao, pendingWork);
            pendingWork.addAll(scheduledWork);
            workDatabase.u();
        } finally {
            // p() runs even when a query throws, while u() is reached only when every query and
            // deletion succeeds.
            workDatabase.p();
        }
        // Schedulers are notified after the finally block, outside the database calls.
        notifyMatching(pendingWork, list, true);
        notifyMatching(otherWork, list, false);
    }

    public static void notifyMatching(List list, List list2, boolean limited) {
        if (list.isEmpty()) {
            return;
        }
        // The specs are copied once into an array shared by every matching scheduler; an empty
        // list notifies nobody.
        WorkSpec[] temp = (WorkSpec[]) list.toArray(new WorkSpec[list.size()]);
        for (WorkScheduler scheduler : (List<WorkScheduler>) list2) {
            if (scheduler.isLimited() == limited) {
                scheduler.schedule(temp);
            }
        }
    }
}
