/*
 * Sets the expedited flag on a JobScheduler job before it is built.
 */
package unnamed;

import android.app.job.JobInfo;

public abstract class ExpeditedJobs {
    public static void setExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }
}
