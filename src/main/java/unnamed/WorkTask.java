/*
 * Puts many small jobs behind one Accessor. kind decides how payload is cast and what execute
 * does. The kinds open databases, check scheduler state, run Runnables, Callables or nested
 * Accessors, build lazy values and lookups, and enqueue a work continuation. One kind cancels
 * every scheduled job and then schedules the work again. Cases that only perform an action return
 * Unit.INSTANCE in place of a value.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.impl.WorkDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Callable;

import kotlin.Unit;

    public final class WorkTask implements Accessor {
        public final int kind;
        public final Object payload;

        public WorkTask(int kind, Object payload) {
            this.kind = kind;
            this.payload = payload;
        }

        @Override
        public Object execute() {
            switch (this.kind) {
                case 0:
                    // ":memory:" is SQLite's name for a private database kept in memory instead of
                    // a file.
                    return ((AppSupport) this.payload).openDatabase(":memory:");
                case 1: {
                    ClubLogWorker2 worker = (ClubLogWorker2) this.payload;
                    // The open helper puts a named database in the no-backup directory when the
                    // worker asks for it, and sets write-ahead logging from the worker.
                    return new DatabaseOpenHelper(worker);
                }
                case 2: {
                    Scheduler scheduler = ((TableObserverRegistry) this.payload).db;
                    // True when nothing is pending, or when work is pending but the scheduler is
                    // idle.
                    return !scheduler.hasPendingWork() || scheduler.isIdle();
                }
                case 3:
                    ((Accessor) this.payload).execute();
                    return Unit.INSTANCE;
                case 4:
                    return new LazyValue((LazyStateHolder) this.payload);
                case 5: {
                    LazyResourceScope request = (LazyResourceScope) this.payload;
                    return request.source.lookup(request.name);
                }
                case 6:
                    try {
                        return ((Callable<?>) this.payload).call();
                    } catch (Exception exception) {
                        // rethrowUnchecked throws the original exception unchanged, checked or
                        // not; this throw statement is only there to satisfy the compiler.
                        throw rethrowUnchecked(exception);
                    }
                case 7:
                    ((Runnable) this.payload).run();
                    return Unit.INSTANCE;
                case 8: {
                    ContinuationGraph continuation = (ContinuationGraph) this.payload;
                    String upgrader = WorkSpecUtils.TAG;
                    WorkManagerImpl enqueue = continuation.spec;
                    HashSet<String> hashSet0 = new HashSet<>();
                    hashSet0.addAll(continuation.ids);
                    // A cycle exists when any id of this continuation also appears among its
                    // prerequisite ids. The loop stops at the first such id, and reaching the end
                    // of the iterator clears hasCycles.
                    HashSet<String> hashSet1 = ContinuationGraph.prerequisiteIds(continuation);
                    Iterator<String> iterator = hashSet0.iterator();
                    boolean hasCycles = true;
                    do {
                        if (!iterator.hasNext()) {
                            hashSet0.removeAll(continuation.ids);
                            hasCycles = false;
                            break;
                        }
                    } while (!hashSet1.contains(iterator.next()));
                    if (hasCycles) {
                        throw new IllegalStateException(("WorkContinuation has cycles (" + continuation + ")").toString());
                    } else {
                        RadioOperatingController work = enqueue.configuration;
                        WorkDatabase res = enqueue.database;
                        res.getClass();
                        // Enqueueing runs in one transaction: if it throws, endTransaction runs
                        // without setTransactionSuccessful and the writes are rolled back.
                        res.beginTransaction();
                        boolean copy;
                        try {
                            work.getClass();
                            AlignmentWindow.enqueueContinuation(res, work, continuation);
                            copy = WorkSpecUtils.hasDependencies(continuation);
                            res.setTransactionSuccessful();
                        } finally {
                            res.endTransaction();
                        }
                        // Scheduling happens only after the transaction has ended, and only when
                        // hasDependencies returned true.
                        if (copy) {
                            SchedulerHelper.scheduleWork(work, res, enqueue.schedulers);
                        }

                        return Unit.INSTANCE;
                    }
                }
                case 9: {
                    WorkManagerImpl continuation = (WorkManagerImpl) this.payload;
                    WorkDatabase res = continuation.database;
                    Context context = continuation.context;
                    String string = JobSchedulerCompat.JOB_TAG;
                    // On API 34 and above, the provider's cancelAll runs first; the listed jobs
                    // are then cancelled one by one on every version.
                    if (Build.VERSION.SDK_INT >= 34) {
                        JobSchedulerProvider.forContext(context).cancelAll();
                    }
                    JobScheduler jobScheduler1 = (JobScheduler) context.getSystemService("jobscheduler");
                    ArrayList<JobInfo> jobInfos = JobSchedulerCompat.listJobs(context, jobScheduler1);
                    if (jobInfos != null && !jobInfos.isEmpty()) {
                        Iterator<JobInfo> jobInfoIterator = jobInfos.iterator();
                        while (jobInfoIterator.hasNext()) {
                            int jobId = jobInfoIterator.next().getId();
                            JobSchedulerCompat.cancelJob(jobScheduler1, jobId);
                        }
                    }
                    ((Number) DatabaseExecutor.execute(res.B().database, false, true, new DatabaseQuery3(24))).intValue();
                    // Once the cancelling is done, the work is scheduled again from the database
                    // through the configured schedulers.
                    SchedulerHelper.scheduleWork(continuation.configuration, res, continuation.schedulers);
                    return Unit.INSTANCE;
                }
                default:
                    return ((Worker) this.payload).a();
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // Erasure makes the cast to T unchecked, so a checked exception is thrown as is
            // without a matching throws clause.
            throw (T) thrown;
        }
    }
