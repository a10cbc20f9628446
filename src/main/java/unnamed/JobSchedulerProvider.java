package unnamed;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * The JobScheduler the work runtime schedules through. From API 34 its jobs live in their own
 * namespace, so cancelling everything there leaves the app's other jobs alone.
 */
public final class JobSchedulerProvider {
    public static final String NAMESPACE = "androidx.work.systemjobscheduler";

    private JobSchedulerProvider() {
    }

    public static JobScheduler forContext(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            return scheduler.forNamespace(NAMESPACE);
        }
        return scheduler;
    }
}
