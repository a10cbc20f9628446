package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform JobScheduler calls the work runtime makes outside DatabaseScheduler, with the
 * same guards: a scheduler that throws is logged, not allowed to stop the caller.
 */
public final class JobSchedulerCompat {
    public static final String JOB_TAG = DatabaseScheduler.TAG;

    private JobSchedulerCompat() {
    }

    /**
     * The pending jobs that start this app's SystemJobService, or null when the scheduler cannot
     * list them.
     */
    public static ArrayList<JobInfo> listJobs(Context context, JobScheduler jobScheduler) {
        List<JobInfo> jobs;
        try {
            jobs = jobScheduler.getAllPendingJobs();
        } catch (Throwable t) {
            TaggedLogger.get().errorWithCause(JOB_TAG, "getAllPendingJobs() is not reliable on this device.", t);
            return null;
        }
        if (jobs == null) {
            return null;
        }
        ComponentName service = new ComponentName(context, SystemJobService.class);
        ArrayList<JobInfo> ours = new ArrayList<>(jobs.size());
        for (JobInfo job : jobs) {
            if (service.equals(job.getService())) {
                ours.add(job);
            }
        }
        return ours;
    }

    public static void cancelJob(JobScheduler jobScheduler, int jobId) {
        try {
            jobScheduler.cancel(jobId);
        } catch (Throwable t) {
            TaggedLogger.get().errorWithCause(JOB_TAG, "Exception while trying to cancel job " + jobId, t);
        }
    }
}
