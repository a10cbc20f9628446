/*
 * Wraps two UiPeriodicTask instances, one for the session backup and one for the QSO log backup,
 * and starts, stops and closes them together.
 */
package app.belleto.app;

import android.os.Handler;

/**
 * Runs the periodic session and QSO log backup callbacks on the handler's thread.
 */
final class DataBackupScheduler implements AutoCloseable {
    private final UiPeriodicTask sessionBackup;
    private final UiPeriodicTask qsoLogBackup;

    DataBackupScheduler(Handler handler,
                        Runnable requestSessionBackup,
                        long sessionIntervalMillis,
                        Runnable requestQsoLogBackup,
                        long qsoLogIntervalMillis) {
        // Each task receives its own interval for both timing arguments.
        sessionBackup = new UiPeriodicTask(handler, requestSessionBackup,
                sessionIntervalMillis, sessionIntervalMillis);
        qsoLogBackup = new UiPeriodicTask(handler, requestQsoLogBackup,
                qsoLogIntervalMillis, qsoLogIntervalMillis);
    }

    void start() {
        sessionBackup.start();
        qsoLogBackup.start();
    }

    void stop() {
        sessionBackup.stop();
        qsoLogBackup.stop();
    }

    @Override
    public void close() {
        sessionBackup.close();
        qsoLogBackup.close();
    }
}
