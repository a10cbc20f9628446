/*
 * Background worker that runs one QRZ logbook pass. Under QrzConfigGuard's lock it first recovers
 * any pending configuration and then validates the logbook binding. Outcome 3 asks for a retry and
 * outcome 4 ends with success; any other outcome leads to a sync over the network at the current
 * clock time. Every Exception or LinkageError is logged by class name only and also turns into a
 * retry. logEvent writes warnings tagged BelleTo and never throws.
 */
package app.belleto.app;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.security.GeneralSecurityException;

import unnamed.ActionDispatcher;
import unnamed.AppSupport;
import unnamed.ClockController;
import unnamed.Clock;
import unnamed.EnumCodes;
import unnamed.LockGuard;
import unnamed.NetworkGateway;
import unnamed.RadioStartupHelper;
import unnamed.Result;
import unnamed.RuntimeServiceHub;
import unnamed.SettingsStore;
import unnamed.UiTaskConsumer;
import unnamed.QrzConfigGuard;
import unnamed.LocalBookHolder;

public final class QrzLogbookWorker extends Worker {
    public QrzLogbookWorker(
            Context context,
            WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        try {
            // The clock is initialised first because runSync later reads Clock.clockSource.
            ClockController.initClock(context);
            LocalBookHolder qrz =
                    new LocalBookHolder(
                            OperatorDataDatabase
                                    .getInstance(context));
            // Settings are read from the radio_io_harness preferences file.
            SettingsStore consistency =
                    new SettingsStore(
                            context.getSharedPreferences(
                                    "radio_io_harness", 0),
                            11);
            RuntimeServiceHub runtimeHub =
                    new RuntimeServiceHub(8);
            int outcome;
            // The lock covers only recovery and validation, and recovery runs first so that
            // validation sees the recovered configuration. The lock is released before the network
            // sync.
            try (LockGuard lock =
                         QrzConfigGuard.acquireLock()) {
                consistency.recoverPendingQrzConfig(qrz);
                outcome = new RadioStartupHelper(
                        consistency,
                        qrz,
                        runtimeHub)
                        .validateLogbookBinding();
            }
            // Outcome 3 is logged as a migration retry and the work is rescheduled.
            if (outcome == 3) {
                logEvent(
                        "QRZ_LOGBOOK|"
                                + "event="
                                + "WORKER_"
                                + "MIGRATION_RETRY");
                return Result.retry();
            }
            // Outcome 4 ends the work successfully without running a sync.
            if (outcome == 4) {
                return Result.success();
            }
            AppSupport cache = new AppSupport(
                    context,
                    new NetworkGateway(20));
            // The sync runs with the current clock time and returns a status code, which is logged
            // by name below.
            int result = new QrzConfigGuard(
                    qrz,
                    runtimeHub,
                    consistency,
                    new ActionDispatcher(
                            8,
                            cache),
                    new UiTaskConsumer(1))
                    .runSync(Clock.clockSource
                            .getAsLong());
            logEvent(
                    "QRZ_LOGBOOK|event=WORKER_COMPLETE|outcome="
                            .concat(EnumCodes
                                    .verificationStatusName(
                                            result)));
            // Sync outcomes 2, 3 and 5 are retried.
            return result == 2
                    || result == 3
                    || result == 5
                    ? Result.retry()
                    : Result.success();
        } catch (Exception
                 | LinkageError error) {
            // LinkageError is caught as well, so even missing classes become a retry instead of a
            // crash. Only the error's simple class name is logged, not its message.
            logEvent(
                    "QRZ_LOGBOOK|event="
                            + "WORKER_"
                            + "UNAVAILABLE"
                            + "|error="
                            + error.getClass()
                            .getSimpleName());
            return Result.retry();
        }
    }

    // Failures of android.util.Log itself are swallowed.
    public static void logEvent(String event) {
        try {
            // A null event is logged as an UNKNOWN event.
            Log.w("BelleTo", event == null
                    ? "QRZ_LOGBOOK|event=UNKNOWN"
                    : event);
        } catch (RuntimeException
                 | LinkageError ignored) {
        }
    }
}
