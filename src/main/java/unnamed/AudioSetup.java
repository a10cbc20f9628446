package unnamed;

import app.belleto.app.BelletoApplication;
import app.belleto.app.MainActivity;

import java.util.concurrent.Executor;
import java.util.function.DoubleSupplier;

/**
 * The audio part of the runtime attach. configure builds the pieces that need the activity's
 * theme, its receive host and the radio runtime, which do not exist yet when the activity is
 * constructed: the transmit-stop alert, the receive and transmit audio health, the audio slot
 * finder, the TX power/SWR telemetry and the station-details store. start then publishes their
 * first state to the screen.
 */
public final class AudioSetup {
    private AudioSetup() {
    }

    public static void configure(MainActivity activity, Executor transmitExecutor) {
        if (transmitExecutor == null) {
            Checks.fail("The transmit executor is required.");
            throw null;
        }
        ThemeColors theme = ThemeColors.from(activity);
        // Every attach-built piece reports through one receive host, so they all see the same
        // activity state.
        ReceiveHostAdapter receiveHost = new ReceiveHostAdapter(activity, 0);
        if (activity.calibration == null) {
            activity.calibration = new CalibrationController();
        }
        if (activity.spots == null) {
            activity.spots = new SpotTracker(activity.queueManager, activity.qsoSession);
        }
        activity.transmitStopAlert = new TransmitStopAlert(activity, theme, new RetryCounter(), receiveHost);
        activity.alertSessionAdapter = new SessionAdapter(activity.transmitStopAlert);
        activity.receiveAudioHealth = new ReceiveAudioHealth(activity, activity.calibration,
                new MainActivityBridge(activity, 0));
        activity.txAudioHealth = new ReceiveAudioHealth(activity, activity.calibration,
                new MainActivityBridge(activity, 0));
        // Readers reach the one finder under three names.
        AudioSlotFinder finder = new AudioSlotFinder(activity, theme, activity.spots, receiveHost);
        activity.audioSlotFinder = finder;
        activity.slotFinder = finder;
        activity.audioFinder = finder;
        // The transmit controller that the TX watchdog returns to RX through (returnToRx reads
        // the TX layout): the one arbiter and its keying state, the corrected clock that playback
        // is timed on and the recovery is stamped with, the TX drive as the playback gain, and the
        // receive host's log, with the capture's post-TX recovery watch, so the receive capture
        // judges its windows by the transmissions and the return to RX stamped there.
        ClockController clock = activity.clockHolder.service;
        RadioOperatingController transmitControl = new RadioOperatingController(activity.txCoordinator,
                activity.txController.keying, new ValueHolder(clock),
                new ValueHolder((DoubleSupplier) activity.audioLevelSettings::getDriveFraction),
                new ContextPair(clock, clock::currentTimeMillis), receiveHost::logMessage,
                (RecoveryWatch) activity.captureHost.second);
        activity.powerSwrMonitor = new PowerSwrMonitor(activity.radioRuntime, activity.usbRuntime,
                transmitControl, activity.audioLevelSettings, receiveHost);
        // The QRZ callbook and logbook form, whose lookups go through the activity's session and
        // the screen's background scope, and whose remote history through the operating persistence.
        activity.qrzPanel = new QrzLogbookPanel(activity, theme, activity.preferences, activity.queue,
                new SwitchedCallback(0, ((BelletoApplication) activity.getApplication()).sessionRegistry, TaskType.IO),
                activity.operatingController, new RuntimeServiceHub(0, activity.activationSession, activity.scopedTasks));
        // Its logbook model is the QRZ logbook that the LOGBOOK rows, the uploads and the startup read.
        activity.qrzLogbook = (QsoSyncManager) activity.qrzPanel.model;
        // Its status is read again when the QRZ tables change (an upload run's marks), and the
        // LOGBOOK page is redrawn with it.
        activity.qrzPanel.observeLogbook(() -> {
            if (activity.views.gridLabels != null) {
                activity.views.gridLabels.reload();
            }
        });
        // The station details' source: its QRZ panel is the callbook form (the decode list is a
        // different form of the panel).
        // Its operator panel draws the details dialog on the activity in the screen's colours and
        // sizes (the screen's styler), and its hub is the receive host the dialog's buttons act on.
        activity.components.theme = new ThemedWidgetStyler(theme, activity.getResources().getDisplayMetrics().density);
        // Its dialog is shown through the screen's dialogs by the runtime hub on the bridge.
        activity.services.appServices = activity.controllers.runtimeHub;
        // The audio slot finder's dialogs go the same way.
        activity.ui.services = activity.controllers.runtimeHub;
        activity.qsoLogStore = new QsoLogStore(receiveHost, activity.qrzPanel,
                new OperatorPanel(activity, theme, new RuntimeServiceHub(0, receiveHost, null)));
        // The same store clears the logs from Manage Logs: its cache is the bridge the clears
        // report through.
        activity.qsoLogStore.cache = new StateBridge((ActivityBinding) activity.controllers.ui);
    }

    /** Shows the empty TX telemetry and the slot finder's button state until readings arrive. */
    public static void start(MainActivity activity) {
        activity.powerSwrMonitor.republish();
        activity.audioSlotFinder.updateButtonState();
    }
}
