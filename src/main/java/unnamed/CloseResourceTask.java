/*
 * Runs one teardown step for a MainActivity, picked by the index given at construction. Indices 0
 * to 28 each close, stop, cancel or flag one activity component, and any other index closes the
 * background writer. Most steps read an activity field and do nothing when it is null, so a step
 * can run whether or not that component was ever created. Steps 6 and 23 block the calling thread
 * until a worker or pending settings work finishes, and run declares Exception so their failures
 * and interrupts reach the caller.
 */
package unnamed;

import android.view.Choreographer;

import app.belleto.app.Decoder;
import app.belleto.app.Encoder;
import app.belleto.app.MainActivity;

import java.util.concurrent.TimeUnit;

public final class CloseResourceTask implements ThrowingRunnable {
    /**
     * Which teardown step run performs: 0 to 28 pick a named step, anything else the background
     * writer.
     */
    public final int index;
    public final MainActivity activity;

    public CloseResourceTask(MainActivity activity, int i) {
        this.index = i;
        this.activity = activity;
    }

    @Override
    public final void run() throws Exception {
        switch (this.index) {
            case 0:
                ThrottleHandler throttleHandler = this.activity.throttle;
                if (throttleHandler != null) {
                    throttleHandler.close();
                    return;
                }
                return;
            case 1:
                ActivationDialogController activationDialogController = this.activity.panels.activationDialog;
                if (activationDialogController != null) {
                    activationDialogController.close();
                    return;
                }
                return;
            case 2:
                TuneWorkflow tuneWorkflow = this.activity.tuneWorkflow;
                if (tuneWorkflow != null) {
                    tuneWorkflow.close();
                    return;
                }
                return;
            case 3:
                DialogManager dialogManager = this.activity.panels.dialogManager;
                if (dialogManager != null) {
                    dialogManager.close();
                    return;
                }
                return;
            // Cases 4 and 5 act on the same spots controller: 4 dismisses everything it shows, 5
            // closes it.
            case 4:
                SpotsController spotsController = this.activity.panels.spotsController;
                if (spotsController != null) {
                    spotsController.dismissAll();
                    return;
                }
                return;
            case 5:
                SpotsController spotsController2 = this.activity.panels.spotsController;
                if (spotsController2 != null) {
                    spotsController2.close();
                    return;
                }
                return;
            case 6:
                SpotsController spotsController3 = this.activity.panels.spotsController;
                if (spotsController3 != null) {
                    // The spots store is read without a null check, so only an absent spots
                    // controller skips this step.
                    SpaceWeatherMonitor spaceWeatherMonitor = spotsController3.spotsStore;
                    // Proceeds only when the spots store is flagged closed and its executor is
                    // already shut down; otherwise StateChecks.fail is reached and nothing is
                    // awaited.
                    if (spaceWeatherMonitor.closed && spaceWeatherMonitor.executor.isShutdown()) {
                        try {
                            // A Long.MAX_VALUE nanosecond timeout, about 292 years, in effect
                            // waits until every worker task ends; false would mean the timeout
                            // elapsed without termination.
                            if (!spaceWeatherMonitor.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) {
                                throw new IllegalStateException("Space weather worker shutdown is unconfirmed.");
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag, which is cleared when
                            // InterruptedException is thrown, before rethrowing, so code further
                            // up the stack can still see the interrupt.
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    } else {
                        StateChecks.fail("Space weather must be closed before handover.");
                    }
                }
                return;
            case 7:
                CatalogSession catalogSession = this.activity.catalog;
                if (catalogSession != null) {
                    catalogSession.close();
                }
                return;
            case 8:
                AudioSlotFinder audioSlotFinder = this.activity.audioFinder;
                if (audioSlotFinder != null) {
                    audioSlotFinder.close();
                    return;
                }
                return;
            case 9:
                SpotPoller spotPoller = this.activity.spotPoller;
                if (spotPoller != null) {
                    spotPoller.stop();
                    return;
                }
                return;
            // Cases 2 and 11 close two different workflows, tuneWorkflow and autoTuneWorkflow, of
            // the same TuneWorkflow type.
            case 10:
                PotaRecordFactory potaRecordFactory = this.activity.potaFactory;
                if (potaRecordFactory != null) {
                    potaRecordFactory.close();
                    return;
                }
                return;
            case 11:
                TuneWorkflow tuneWorkflow2 = this.activity.autoTuneWorkflow;
                if (tuneWorkflow2 != null) {
                    tuneWorkflow2.close();
                    return;
                }
                return;
            case 12:
                Decoder decoder = this.activity.decoder;
                if (decoder != null) {
                    decoder.close();
                    return;
                }
                return;
            case 13:
                RigPoller rigPoller = this.activity.rigPoller;
                if (rigPoller != null) {
                    rigPoller.close();
                    return;
                }
                return;
            case 14:
                Encoder encoder = this.activity.encoder;
                if (encoder != null) {
                    encoder.close();
                    return;
                }
                return;
            case 15:
                SettingsTaskRunner settingsTaskRunner = this.activity.settingsRunner;
                if (settingsTaskRunner != null) {
                    // Setting closed while holding the runner's monitor makes the flag visible to
                    // threads that read it under the same lock.
                    synchronized (settingsTaskRunner) {
                        settingsTaskRunner.closed = true;
                    }
                }
                return;
            case 16:
                LikelihoodTracker likelihoodTracker = this.activity.likelihoodTracker;
                if (likelihoodTracker != null) {
                    likelihoodTracker.close();
                    return;
                }
                return;
            case 17:
                ThermalStallMonitor thermalStallMonitor = this.activity.thermal;
                if (thermalStallMonitor != null) {
                    thermalStallMonitor.active = false;
                    // Choreographer.getInstance returns the calling thread's choreographer, so
                    // this removal only reaches the callback if the step runs on the thread that
                    // posted it.
                    Choreographer.getInstance().removeFrameCallback(thermalStallMonitor);
                    return;
                }
                return;
            case 18:
                RadioOperatingController radioOperatingController = this.activity.operatingController;
                if (radioOperatingController != null) {
                    // The operating controller's fourth slot is cast to the state persister and
                    // its first slot to the logbook manager; fourth is read again below.
                    OperatingStatePersister operatingStatePersister = (OperatingStatePersister) radioOperatingController.fourth;
                    if (operatingStatePersister != null) {
                        synchronized (operatingStatePersister) {
                            // Only a persister in phase 1 moves to phase 2 with its pending
                            // persist cleared; any other phase is left as it is.
                            if (operatingStatePersister.phase == 1) {
                                operatingStatePersister.phase = 2;
                                operatingStatePersister.persistPending = false;
                            }
                        }
                    }
                    LogbookManager logbookManager = (LogbookManager) radioOperatingController.first;
                    OperatingStatePersister operatingStatePersister2 = (OperatingStatePersister) radioOperatingController.fourth;
                    // Passes shutdown a TaskRunnable5 of kind 11 built on the persister, or null
                    // when there is no persister.
                    logbookManager.shutdown(operatingStatePersister2 != null ? new TaskRunnable5(11, operatingStatePersister2) : null);
                } else {
                    // Without an operating controller, the activity's own logbook manager, if
                    // there is one, shuts down with no follow-up task.
                    LogbookManager logbookManager2 = this.activity.logbookManager;
                    if (logbookManager2 != null) {
                        logbookManager2.shutdown(null);
                    }
                }
                return;
            case 19:
                RadioInventory radioInventory = this.activity.inventory;
                if (radioInventory != null) {
                    radioInventory.close();
                    return;
                }
                return;
            case 20:
                SwrSweepController swrSweepController = this.activity.swrSweepController;
                if (swrSweepController != null) {
                    swrSweepController.close();
                    return;
                }
                return;
            case 21:
                UsbAudioMonitor usbAudioMonitor = this.activity.usbAudio;
                if (usbAudioMonitor != null) {
                    usbAudioMonitor.close();
                    // Case 21 breaks instead of returning, so it is the only step that reaches the
                    // requiredHolder check after the switch.
                    break;
                }
                break;
            case 22:
                DiagnosticLog diagnosticLog = this.activity.diagnostics;
                if (diagnosticLog != null) {
                    diagnosticLog.close();
                    return;
                }
                return;
            case 23:
                SettingsTaskRunner settingsTaskRunner2 = this.activity.settingsRunner;
                if (settingsTaskRunner2 != null) {
                    synchronized (settingsTaskRunner2) {
                        // Waits on the runner's monitor while work is pending and re-checks the
                        // count after each wakeup; progress depends on another thread lowering
                        // pending and calling notify on the runner.
                        while (settingsTaskRunner2.pending > 0) {
                            settingsTaskRunner2.wait();
                        }
                        // Once nothing is pending, a recorded failure becomes an exception for the
                        // caller instead of a quiet return.
                        if (settingsTaskRunner2.failed) {
                            throw new IllegalStateException("Activation settings continuation was not confirmed");
                        }
                    }
                    return;
                }
                return;
            case 24:
                QsoTransmitter qsoTransmitter = this.activity.transmitter;
                if (qsoTransmitter != null) {
                    qsoTransmitter.close();
                    return;
                }
                return;
            case 25:
                ScopedTasks scopedTasks = this.activity.scopedTasks;
                if (scopedTasks != null) {
                    scopedTasks.close();
                    return;
                }
                return;
            case 26:
                DelayedRunner delayedRunner = this.activity.delayed;
                if (delayedRunner != null) {
                    delayedRunner.cancel();
                    return;
                }
                return;
            case 27:
                TxCoordinator txCoordinator = this.activity.txCoordinator;
                if (txCoordinator != null) {
                    IdleWatcher idleWatcher = txCoordinator.watchdog;
                    if (idleWatcher != null) {
                        // The watchdog is closed before its post count is read below.
                        idleWatcher.close();
                    }
                    DiagnosticLog diagnosticLog2 = this.activity.diagnostics;
                    if (diagnosticLog2 != null) {
                        RetryScheduler retryScheduler = txCoordinator.stats;
                        IdleWatcher idleWatcher2 = txCoordinator.watchdog;
                        // Writes a summary of the retry stats and the watchdog's post count into
                        // the diagnostic log, using 0 as the count when there is no watchdog.
                        diagnosticLog2.append2(TxFormatter.describeSummary(retryScheduler, idleWatcher2 == null ? 0L : idleWatcher2.postCount.get()));
                    }
                    return;
                }
                return;
            case 28:
                // Steps 25 and 28 close two separate ScopedTasks holders, scopedTasks and
                // scopedTasksAlt.
                ScopedTasks scopedTasks2 = this.activity.scopedTasksAlt;
                if (scopedTasks2 != null) {
                    scopedTasks2.close();
                    return;
                }
                return;
            default:
                // Any index outside 0 to 28, negatives included, lands here and closes the
                // background writer.
                BackgroundWriter backgroundWriter = this.activity.background;
                if (backgroundWriter != null) {
                    backgroundWriter.close();
                    return;
                }
                return;
        }
        // Reached only from case 21; getClass on a null requiredHolder throws
        // NullPointerException, so this works as a non-null check.
        this.activity.requiredHolder.getClass();
    }
}
