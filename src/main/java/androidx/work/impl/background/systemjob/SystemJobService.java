package androidx.work.impl.background.systemjob;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.HashMap;

import unnamed.Callback;
import unnamed.WorkGenerationalId;

/**
 * The JobService that JobScheduler starts for scheduled work. Each job carries the id of its work
 * spec; the work runtime registers a launcher that starts and stops the work, and reports back
 * through onExecuted so the job can be finished or rescheduled.
 */
public class SystemJobService extends JobService implements Callback {
    public static final String TAG = "WM-SystemJobService";
    public static final String EXTRA_WORK_SPEC_ID = "EXTRA_WORK_SPEC_ID";

    /** Starts and stops the work of a job; set by the work runtime once it is initialised. */
    public interface WorkLauncher {
        void startWork(String workSpecId, SystemJobService service);

        void stopWork(String workSpecId);
    }

    public static volatile WorkLauncher launcher;

    public final HashMap<String, JobParameters> jobParameters = new HashMap<>();

    public static String workSpecIdOf(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        return extras == null ? null : extras.getString(EXTRA_WORK_SPEC_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String workSpecId = workSpecIdOf(params);
        if (workSpecId == null) {
            Log.e(TAG, "WorkSpec id not found!");
            return false;
        }
        WorkLauncher current = launcher;
        if (current == null) {
            // The runtime is not up yet (the process was started for this job): ask for a retry.
            Log.d(TAG, "WorkManager is not initialized; requesting retry.");
            jobFinished(params, true);
            return false;
        }
        synchronized (jobParameters) {
            if (jobParameters.containsKey(workSpecId)) {
                Log.d(TAG, "Job is already being executed by SystemJobService: " + workSpecId);
                return false;
            }
            jobParameters.put(workSpecId, params);
        }
        current.startWork(workSpecId, this);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        String workSpecId = workSpecIdOf(params);
        if (workSpecId == null) {
            Log.e(TAG, "WorkSpec id not found!");
            return false;
        }
        synchronized (jobParameters) {
            jobParameters.remove(workSpecId);
        }
        WorkLauncher current = launcher;
        if (current != null) {
            current.stopWork(workSpecId);
        }
        // The work was cut short, so JobScheduler should run it again.
        return true;
    }

    /** Called by the runtime when the work of a job has ended. */
    public void onExecuted(String workSpecId, boolean needsReschedule) {
        JobParameters params;
        synchronized (jobParameters) {
            params = jobParameters.remove(workSpecId);
        }
        if (params != null) {
            jobFinished(params, needsReschedule);
        }
    }

    /** The processor's word that a run ended. */
    @Override
    public void onResult(WorkGenerationalId workId, boolean needsReschedule) {
        onExecuted(workId.workSpecId, needsReschedule);
    }
}
