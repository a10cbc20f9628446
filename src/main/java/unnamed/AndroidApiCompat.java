/*
 * Thin static wrappers around two newer platform calls: reading a picture-in-picture state's
 * transition flag and setting a job builder's trace tag.
 */
package unnamed;

import android.app.PictureInPictureUiState;
import android.app.job.JobInfo;

public abstract class AndroidApiCompat {
    public static void checkPipTransition(PictureInPictureUiState state) {
        state.isTransitioningToPip();
    }

    public static void applyTraceTag(JobInfo.Builder jobInfoBuilder, String traceTag) {
        jobInfoBuilder.setTraceTag(traceTag);
    }
}
