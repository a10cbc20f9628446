package unnamed;

import android.app.job.JobInfo;
import android.net.NetworkRequest;

/**
 * Calls to {@link JobInfo.Builder} methods that need newer API levels are factored out into this class.
 */
public abstract class JobInfoHelper {

	/**
	 * Restricts a {@link JobInfo} to networks matching the given {@link NetworkRequest}.
	 */
	public static void requireNetwork(
		JobInfo.Builder builder,
		final NetworkRequest request
	) {
		// setRequiredNetwork exists only from API level 28. Call this only on such devices.
		builder.setRequiredNetwork(request);
	}

	/**
	 * Restricts a {@link JobInfo} to networks matching the given {@link NetworkRequest}.
	 */
	public static void requireNetworkLegacy(JobInfo.Builder builder, NetworkRequest request) {
		builder.setRequiredNetwork(request);
	}

	/**
	 * Marks the job as important while the app is in the foreground.
	 */
	public static void markImportantWhileForeground(JobInfo.Builder builder) {
		// setImportantWhileForeground also requires API level 28.
		builder.setImportantWhileForeground(true);
	}
}
