/*
 * A Consumer that handles results by the action code fixed at construction. Codes 0 and 1 finish
 * the microphone and location permission requests. Code 2 starts an ADIF validation preview, and
 * code 3 starts a LoTW backup preview. Code 4 queues work on the transfer presenter through the
 * radio controller. Any other code starts a database restore preview. Uri results are ignored when
 * null, and each case does nothing if the session or controller it needs is absent. Cases 2, 3 and
 * the default report a refused background submit as a status or progress message.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.function.Consumer;

public final class MainActivityCallback implements Consumer {
    /**
     * Selects which branch accept runs; it never changes after construction.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void accept(Object rawValue) {
        switch (action) {
            // The microphone's answer: clears the request in flight and goes on with the startup,
            // receiving once it is allowed. Nothing happens if there is no service status.
            case 0: {
                MainActivity host = activity;
                ServiceStatus serviceStatus = host.serviceStatus;
                if (serviceStatus != null) {
                    serviceStatus.enabled = false;
                    MainActivity mainActivity = ((MainActivityBridge) serviceStatus.callbacks).activity;
                    if (((ActivityBinding) mainActivity.services.dispatcher).hasRecordPermission()) {
                        mainActivity.permissionSequence.startAudio();
                    } else {
                        mainActivity.permissionSequence.handlePermissionDenied();
                    }
                }
                return;
            }
            // rawValue must be a non-null Boolean here, because it is unboxed once a service
            // status exists.
            case 1: {
                Boolean granted = (Boolean) rawValue;
                MainActivity host = activity;
                ServiceStatus serviceStatus = host.serviceStatus;
                if (serviceStatus != null) {
                    boolean gpsGranted = granted;
                    serviceStatus.enabled = false;
                    MainActivity mainActivity = ((MainActivityBridge) serviceStatus.callbacks).activity;
                    ClockController clockController = mainActivity.clockHolder.service;
                    OperatorPanel gnssTracker = clockController.gnssTracker;
                    // A grant starts GNSS tracking. A denial logs that manual time and grid entry
                    // remain, leaves a message on the tracker and stops it.
                    if (gpsGranted) {
                        gnssTracker.startTracking(false);
                    } else {
                        clockController.statusSink.logMessage("Location permission was denied. Manual UTC time and grid entry are available.");
                        gnssTracker.message = "Location permission was denied.";
                        gnssTracker.stopTracking();
                    }
                    // This runs on both outcomes, but the cache submits work only if a refresh is
                    // already pending.
                    mainActivity.locationCache.scheduleRefresh();
                }
                return;
            }
            case 2: {
                Uri uri = (Uri) rawValue;
                if (uri != null) {
                    MainActivity host = activity;
                    AppLogger clockHost = host.clockHost;
                    if (clockHost != null) {
                        ActivityBinding host2 = clockHost.binding;
                        // The status is shown before the submit, so it stays visible while an
                        // accepted task runs; the failure paths below replace it.
                        host2.showStatus("Reading ADIF for validation\u2026");
                        DispatchTask action = new DispatchTask(5, clockHost, uri);
                        boolean executorRejected;
                        try {
                            // A false return and a thrown exception are reported with different
                            // messages.
                            executorRejected = !host.scopedTasks.submit(action, "preview-adif");
                        } catch (RuntimeException | LinkageError ex) {
                            Throwable error = ex;
                            String fallback = "Unknown read failure.";
                            String message;
                            // A null or blank message uses the fallback; any other message is
                            // trimmed, so " timeout " becomes "timeout".
                            if (error.getMessage() == null || error.getMessage().trim().isEmpty()) {
                                message = fallback;
                            } else {
                                message = error.getMessage().trim();
                            }
                            host2.showStatus("ADIF preview could not start: " + message);
                            return;
                        }
                        if (executorRejected) {
                            host2.showStatus("ADIF preview could not start: background queue unavailable.");
                        }
                    }
                }
                return;
            }
            case 3: {
                Uri uri = (Uri) rawValue;
                if (uri != null) {
                    MainActivity host = activity;
                    ActivationSession2 session = host.activationSession;
                    if (session != null) {
                        OperatorPanel dialog = (OperatorPanel) session.dialog;
                        if (dialog != null) {
                            // The LoTW panel's backup import controller holds the LoTW message
                            // channel third and the backup dialog fourth.
                            RadioOperatingController radio = (RadioOperatingController) dialog.host;
                            LogbookRepository coordinator = (LogbookRepository) radio.third;
                            SwitchTask task = new SwitchTask(5, radio, uri);
                            // If the task runner refuses, the backup is not read, and the dialog's
                            // progress text says so.
                            if (!coordinator.submit(task, "lotw-backup-preview")) {
                                ((LotwBackupDialogController) radio.fourth)
                                        .setProgressText("BelleTo is stopping; the backup was not read.");
                            }
                        }
                    }
                }
                return;
            }
            case 4: {
                Uri uri = (Uri) rawValue;
                if (uri != null) {
                    MainActivity host = activity;
                    ActivationSession2 session = host.activationSession;
                    if (session != null) {
                        DatabaseTransfer presenter = (DatabaseTransfer) session.radioGate;
                        if (presenter != null) {
                            RadioOperatingController radio = (RadioOperatingController) presenter.dependencies;
                            ActionConsumer task = new ActionConsumer(17, presenter, uri);
                            ActionConsumer3 refreshLogbook = new ActionConsumer3(10, presenter);
                            // The QSO record is taken when the result arrives and is handed to the
                            // queued task together with the logbook refresh action.
                            Activation qsoRecord = ((SessionHost) radio.third).binding.bridge.getQsoRecord();
                            CallbackTask callbackTask = new CallbackTask(radio,
                                    qsoRecord, task, refreshLogbook, 15);
                            // The error handler is given the same refresh action.
                            ActionConsumer onError = new ActionConsumer(8, radio, refreshLogbook);
                            radio.enqueue(callbackTask, onError);
                        }
                    }
                }
                return;
            }
            default: {
                Uri uri = (Uri) rawValue;
                if (uri != null) {
                    MainActivity host = activity;
                    ActivationSession2 session = host.activationSession;
                    if (session != null) {
                        DatabaseTransfer presenter = (DatabaseTransfer) session.radioGate;
                        if (presenter != null) {
                            Context restrictedContext = presenter.activity;
                            ActivityBinding host2 = (ActivityBinding) presenter.transferDeps;
                            // A restore preview is refused while operating, with a message asking
                            // the user to stop first.
                            if (host2.isOperating()) {
                                host2.showStatus(restrictedContext.getString(R.string.operator_database_stop_first));
                            } else {
                                RadioTask action = new RadioTask(1, presenter, uri);
                                // A refused submit is reported through the restore failure display
                                // instead of the status line.
                                if (!host2.owner.scopedTasks.submit(action, "database-restore-preview")) {
                                    presenter.showRestoreFailure(restrictedContext.getString(R.string.operator_database_background_unavailable));
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
