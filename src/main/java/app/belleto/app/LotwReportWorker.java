/*
 * Retries a report through LotwUploadManager in a background worker. Each run initialises the
 * clock and opens the radio_io_harness preferences once, sharing them among the manager's settings
 * stores and callbacks. It adds a backup-backed local cache, the operator database, an uploader
 * and a drain scheduler, then calls retryReport with the current time. The returned code chooses
 * between retry and success, and runtime or linkage failures are logged under the LOTW prefix and
 * retried.
 */
package app.belleto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.AppSupport;
import unnamed.Clock;
import unnamed.ClockController;
import unnamed.CodeUtils;
import unnamed.DrainWorkScheduler;
import unnamed.LocalCacheStore;
import unnamed.LotwBackupStore;
import unnamed.LotwLogCallbacks;
import unnamed.LotwUploadManager;
import unnamed.LotwUploader;
import unnamed.NetworkGateway;
import unnamed.RetryAction;
import unnamed.Result;
import unnamed.SettingsStore;
import unnamed.SuccessResult;

public final class LotwReportWorker extends Worker {
    public LotwReportWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public final Result doWork() {
        try {
            ClockController.initClock(this.mAppContext);
            // One preferences handle serves both SettingsStore instances and the callbacks, so
            // they all work on the same file.
            SharedPreferences preferences = this.mAppContext.getSharedPreferences(
                    "radio_io_harness",
                    Context.MODE_PRIVATE);
            AppSupport dailySyncGateway = new AppSupport(this.mAppContext, new NetworkGateway(2));
            LotwUploadManager uploadManager = new LotwUploadManager(
                    new SettingsStore(preferences, 6),
                    new LocalCacheStore(18,
                            new LotwBackupStore(this.mAppContext, 0)),
                    OperatorDataDatabase.getInstance(this.mAppContext),
                    new LotwUploader(),
                    new DrainWorkScheduler(this.mAppContext, 1),
                    new LotwLogCallbacks(dailySyncGateway, preferences, 0),
                    new SettingsStore(preferences, 7),
                    new AppSupport(18));
            long now = Clock.nowSupplier.getAsLong();
            // 2 and 4 map to RetryAction and anything else to SuccessResult; for example, a result
            // of 1 finishes the work.
            int result = uploadManager.retryReport(now);
            return result == 2
                    || result == 4
                    ? new RetryAction()
                    : new SuccessResult();
        } catch (RuntimeException | LinkageError failure) {
            // Only the exception's name reaches the log; if logging itself throws, the error is
            // dropped and RetryAction is still returned.
            String message = CodeUtils.appendExceptionName(
                    "LOTW|event=WORKER_FAILED|error=",
                    failure);
            try {
                Log.w(
                        "BelleTo",
                        message);
            } catch (RuntimeException | LinkageError ignored) {
            }
            return new RetryAction();
        }
    }
}
