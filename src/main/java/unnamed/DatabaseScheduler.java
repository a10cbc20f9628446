package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.ArrayList;
import java.util.List;

/**
 * The scheduler that hands due work to the platform JobScheduler: each enqueued work spec gets a
 * job (its id kept in the SystemIdInfo table, one per spec and generation) that starts
 * SystemJobService with the spec's id, after the delay the spec still has to wait and under its
 * network, charging, idle, battery and storage constraints. It is limited (JobScheduler holds
 * only so many jobs), so it is given only work that is eligible now.
 */
public final class DatabaseScheduler implements WorkScheduler {
    public static final String TAG = TaggedLogger.tagFor("SystemJobScheduler");
    /** The Preference key under which the next free job id is kept. */
    public static final String NEXT_JOB_ID_KEY = "next_job_scheduler_id";
    /** A retry waits at most five hours, as WorkManager caps its backoff. */
    public static final long MAX_BACKOFF_MILLIS = 5L * 60L * 60L * 1000L;

    public final Context context;
    public final WorkDatabase database;
    public final RadioOperatingController configuration;
    public final JobScheduler jobScheduler;

    public DatabaseScheduler(Context context, WorkDatabase database, RadioOperatingController configuration) {
        this.context = context;
        this.database = database;
        this.configuration = configuration;
        this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public void schedule(WorkSpec... schedules) {
        CallsignRecordStore specs = database.B();
        for (WorkSpec schedule : schedules) {
            WorkSpec spec = specs.findCallsignSummary(schedule.id);
            if (spec == null) {
                TaggedLogger.get().warning(TAG, "Skipping scheduling " + schedule.id
                        + " because it's no longer in the DB");
                continue;
            }
            // Work that already runs or has finished keeps its state; only enqueued work waits
            // for a job.
            if (spec.state != CallsignRecord.ENQUEUED) {
                TaggedLogger.get().warning(TAG, "Skipping scheduling " + schedule.id
                        + " because it is no longer enqueued");
                continue;
            }
            int jobId = jobIdFor(spec);
            scheduleInternal(spec, jobId);
        }
    }

    /** Builds the job of one work spec and hands it to JobScheduler. */
    public void scheduleInternal(WorkSpec spec, int jobId) {
        JobInfo jobInfo = convert(spec, jobId);
        TaggedLogger.get().debug(TAG, "Scheduling work ID " + spec.id + " Job ID " + jobId);
        try {
            if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_FAILURE) {
                TaggedLogger.get().warning(TAG, "Unable to schedule work ID " + spec.id);
            }
        } catch (IllegalStateException e) {
            // JobScheduler refuses more than its limit of jobs per app.
            List<JobInfo> pending = jobScheduler.getAllPendingJobs();
            String message = "JobScheduler 100 job limit exceeded. We count "
                    + (pending == null ? 0 : pending.size()) + " jobs in JobScheduler.";
            TaggedLogger.get().error(TAG, message);
            throw new IllegalStateException(message, e);
        }
    }

    @Override
    public void cancel(String workSpecId) {
        for (int jobId : pendingJobIds(workSpecId)) {
            try {
                jobScheduler.cancel(jobId);
            } catch (Throwable t) {
                TaggedLogger.get().errorWithCause(TAG, "Exception while trying to cancel job " + jobId, t);
            }
        }
        DatabaseExecutor.execute(database, false, true, connection -> {
            SqlStatement statement = ((Database) connection).compileStatement(
                    "DELETE FROM SystemIdInfo WHERE work_spec_id=?");
            try {
                statement.bindString(1, workSpecId);
                statement.step();
                return null;
            } finally {
                statement.close();
            }
        });
    }

    @Override
    public boolean isLimited() {
        return true;
    }

    /** The ids of the pending jobs that carry the given work spec id. */
    public List<Integer> pendingJobIds(String workSpecId) {
        List<Integer> ids = new ArrayList<>();
        List<JobInfo> jobs;
        try {
            jobs = jobScheduler.getAllPendingJobs();
        } catch (Throwable t) {
            TaggedLogger.get().errorWithCause(TAG, "getAllPendingJobs() is not reliable on this device.", t);
            return ids;
        }
        if (jobs == null) {
            return ids;
        }
        ComponentName service = new ComponentName(context, SystemJobService.class);
        for (JobInfo job : jobs) {
            if (!service.equals(job.getService())) {
                continue;
            }
            PersistableBundle extras = job.getExtras();
            if (extras != null && workSpecId.equals(extras.getString(SystemJobService.EXTRA_WORK_SPEC_ID))) {
                ids.add(job.getId());
            }
        }
        return ids;
    }

    /**
     * The job id of a spec's generation: the stored one, or the next free id, stored with it.
     * The Preference row keeps the next free id. Both steps run in one transaction, so two schedulers never hand out the same id.
     */
    public int jobIdFor(WorkSpec spec) {
        return (Integer) DatabaseExecutor.execute(database, false, true, connection -> {
            Database db = (Database) connection;
            SqlStatement query = db.compileStatement(
                    "SELECT system_id FROM SystemIdInfo WHERE work_spec_id=? AND generation=?");
            try {
                query.bindString(1, spec.id);
                query.bindLong(2, spec.generation);
                if (query.step()) {
                    return (int) query.getLong(0);
                }
            } finally {
                query.close();
            }
            int id = 0;
            SqlStatement read = db.compileStatement("SELECT long_value FROM Preference WHERE `key`=?");
            try {
                read.bindString(1, NEXT_JOB_ID_KEY);
                if (read.step() && !read.isNull(0)) {
                    id = (int) read.getLong(0);
                }
            } finally {
                read.close();
            }
            // Ids wrap before they pass Integer.MAX_VALUE, as JobScheduler takes any int.
            int next = id == Integer.MAX_VALUE ? 0 : id + 1;
            SqlStatement write = db.compileStatement(
                    "INSERT OR REPLACE INTO Preference (`key`, long_value) VALUES (?,?)");
            try {
                write.bindString(1, NEXT_JOB_ID_KEY);
                write.bindLong(2, next);
                write.step();
            } finally {
                write.close();
            }
            SqlStatement insert = db.compileStatement(
                    "INSERT OR REPLACE INTO SystemIdInfo (work_spec_id, generation, system_id) VALUES (?,?,?)");
            try {
                insert.bindString(1, spec.id);
                insert.bindLong(2, spec.generation);
                insert.bindLong(3, id);
                insert.step();
            } finally {
                insert.close();
            }
            return id;
        });
    }

    /** The job of one work spec: its id in the extras, its remaining delay and its constraints. */
    public JobInfo convert(WorkSpec spec, int jobId) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(SystemJobService.EXTRA_WORK_SPEC_ID, spec.id);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, SystemJobService.class))
                .setRequiresCharging(spec.constraints != null && spec.constraints.charging)
                .setRequiresDeviceIdle(spec.constraints != null && spec.constraints.deviceIdle)
                .setExtras(extras);
        WorkConstraints constraints = spec.constraints;
        builder.setRequiredNetworkType(constraints == null ? JobInfo.NETWORK_TYPE_NONE
                : jobNetworkType(constraints.requiredNetworkType));
        if (constraints != null) {
            builder.setRequiresBatteryNotLow(constraints.batteryNotLow);
            builder.setRequiresStorageNotLow(constraints.storageNotLow);
        }
        long delay = Math.max(0L, nextRunTime(spec) - System.currentTimeMillis());
        if (delay > 0L) {
            builder.setMinimumLatency(delay);
        }
        return builder.build();
    }

    /** The platform network type that stands for the spec's requirement. */
    public static int jobNetworkType(NetworkType type) {
        if (type == null) {
            return JobInfo.NETWORK_TYPE_NONE;
        }
        switch (type) {
            case NOT_REQUIRED:
                return JobInfo.NETWORK_TYPE_NONE;
            case UNMETERED:
            case TEMPORARILY_UNMETERED:
                return JobInfo.NETWORK_TYPE_UNMETERED;
            case NOT_ROAMING:
                return JobInfo.NETWORK_TYPE_NOT_ROAMING;
            case METERED:
                return JobInfo.NETWORK_TYPE_CELLULAR;
            default:
                return JobInfo.NETWORK_TYPE_ANY;
        }
    }

    /**
     * When the spec may run next: after its backoff when it is retrying, after its interval when
     * a periodic spec has run before, else after its initial delay from the time it was enqueued.
     */
    public static long nextRunTime(WorkSpec spec) {
        long enqueued = spec.lastEnqueueTime;
        if (spec.isBackedOff()) {
            long backoff = spec.backoffPolicy == PolicyHolder.LINEAR
                    ? spec.backoffDelayDuration * spec.runAttemptCount
                    : (long) Math.scalb((float) spec.backoffDelayDuration, spec.runAttemptCount - 1);
            return enqueued + Math.min(MAX_BACKOFF_MILLIS, backoff);
        }
        if (spec.isPeriodic()) {
            if (spec.periodCount == 0) {
                return enqueued + spec.initialDelay;
            }
            return enqueued + spec.intervalDuration;
        }
        return (enqueued == 0L ? System.currentTimeMillis() : enqueued) + spec.initialDelay;
    }
}
