/*
 * Uploads pending entries through ClubLogUploader in a background worker. Each run initialises the
 * clock and builds the uploader from two settings stores on the radio_io_harness preferences, the
 * operator database, a client, a drain scheduler and a transport. It then calls uploadPending with
 * the current time. The returned code chooses between retrying and finishing, and any runtime or
 * linkage failure is logged and retried.
 */
package app.belleto.app;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.AppSupport;
import unnamed.Clock;
import unnamed.ClockController;
import unnamed.ClubLogClient;
import unnamed.ClubLogTransport;
import unnamed.ClubLogUploader;
import unnamed.CodeUtils;
import unnamed.DrainWorkScheduler;
import unnamed.RetryAction;
import unnamed.Result;
import unnamed.SettingsStore;
import unnamed.SpotClient;
import unnamed.SuccessResult;

public final class ClubLogWorker extends Worker {
    public ClubLogWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public final Result doWork() {
        try {
            // Called before Clock.nowSupplier is read for the upload timestamp.
            ClockController.initClock(this.mAppContext);
            AppSupport draftGateway = new AppSupport(this.mAppContext, new SpotClient(16));
            // The two SettingsStore instances wrap the same preferences file and differ only in
            // their second argument.
            ClubLogUploader uploader = new ClubLogUploader(
                    new SettingsStore(
                            this.mAppContext.getSharedPreferences(
                                    "radio_io_harness",
                                    Context.MODE_PRIVATE),
                            4,
                            false),
                    new SettingsStore(
                            this.mAppContext.getSharedPreferences(
                                    "radio_io_harness",
                                    Context.MODE_PRIVATE),
                            3,
                            false),
                    OperatorDataDatabase.getInstance(this.mAppContext),
                    new ClubLogClient(11),
                    new DrainWorkScheduler(this.mAppContext, 0),
                    new ClubLogTransport(draftGateway, this.mAppContext, 1));
            long now = Clock.nowSupplier.getAsLong();
            int upload = uploader.uploadPending(now);
            // Only 2 and 4 request a retry; any other code, known or not, ends the work as
            // successful. For example 2 gives RetryAction and 0 gives SuccessResult.
            return upload == 2 || upload == 4
                    ? new RetryAction()
                    : new SuccessResult();
        } catch (RuntimeException | LinkageError failure) {
            // The message holds just the exception's name after the CLUBLOG prefix; a failure
            // inside Log.w is ignored so RetryAction is always reached.
            String message = CodeUtils.appendExceptionName(
                    "CLUBLOG|event=WORKER_FAILED|error=", failure);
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
