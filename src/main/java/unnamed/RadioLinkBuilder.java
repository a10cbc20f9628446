package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import app.belleto.app.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The radio link's part of the runtime attach (AppSupport.initializeApp, after AudioSetup
 * configures the audio health it reports to): the radio initializer that a USB CAT choice is
 * handed to (USB permission, CAT probe, receive), the USB permission tracker and the USB and audio
 * device monitor with its receivers registered, the radio-audio controller behind the radio
 * panel's level controls, the retune handler, and the CAT poll that brings the radio's frequency
 * into the app.
 */
public final class RadioLinkBuilder {
    // How often the connected radio's frequency is read: the idle CAT poll of an identified radio.
    public static final long CAT_POLL_MS = 5_000L;

    private RadioLinkBuilder() {
    }

    public static void build(MainActivity activity) {
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        MainActivityBridge bridge = binding.bridge;
        if (activity.stationStatusBinder == null) {
            activity.stationStatusBinder = new StationStatusBinder(activity.clockHolder.service, bridge);
        }
        // The rig profile the route selector loads before it matches the radio's audio devices.
        if (activity.bindings.profileState == null) {
            activity.bindings.profileState = new ProfileState((Runnable) null);
        }
        // The radio's USB audio levels, read after connect and set from the radio panel.
        AudioLevels levels = new AudioLevels();
        RadioInitializer initializer = new RadioInitializer(activity.radioRuntime,
                new SessionAdapter(activity.radioRuntime), activity.usbRuntime, activity.usbManager,
                activity.scopedTasks, levels, activity.calibration, activity.usbRuntime, new AtomicBoolean(), bridge,
                activity.receiveAudioHealth, new UsbState(activity.usbManager), activity.stationStatusBinder,
                activity.txCoordinator, bridge);
        activity.radioInitializer = initializer;

        // The USB receivers: attach and detach, and the answer to the app's own permission request.
        UsbAudioMonitor monitor = new UsbAudioMonitor(activity, activity.audioManager, activity.handler, "radio",
                binding);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0,
                new Intent(monitor.permissionAction).setPackage(activity.getPackageName()), PendingIntent.FLAG_MUTABLE);
        activity.permissionTracker = new PermissionTracker(new PermissionHost(activity), activity.usbManager,
                permissionIntent, activity.harnessStore, new CachedValue(null, -1L), activity.scheduler, 500L);
        activity.usbPermissions = activity.permissionTracker;
        IntentFilter usbEvents = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbEvents.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(monitor.usbReceiver, usbEvents, Context.RECEIVER_EXPORTED);
        monitor.receiverRegistered = true;
        activity.registerReceiver(monitor.permissionReceiver, new IntentFilter(monitor.permissionAction),
                Context.RECEIVER_NOT_EXPORTED);
        monitor.permissionReceiverRegistered = true;
        activity.audioManager.registerAudioDeviceCallback(monitor.audioCallback, activity.handler);
        monitor.audioCallbackRegistered = true;
        activity.usbAudio = monitor;
        activity.usbAudioMonitor = monitor;

        // The operation the unplug reset and the operation clear stop: the TX control, the QSO
        // recorder and the stations worked, which the pending-QSO refresh rebuilds.
        if (activity.operationContext == null) {
            activity.operationContext = new OperationContext();
            activity.operationContext.txController = activity.txController;
            activity.operationContext.qsoState = activity.qsoRecorder;
            activity.workedState = new WorkedState();
            activity.operationContext.workedState = activity.workedState;
        }

        // The main panel and the runtime hub as the receive-audio calibration reaches them.
        activity.services.panel = activity.components.mainPanel;
        activity.services.serviceHub = activity.controllers.runtimeHub;

        // The radio panel's level sliders, step buttons and TX monitor reach the radio-audio
        // controller through this hub.
        RadioDeviceController radioAudio = new RadioDeviceController(activity.radioRuntime, levels,
                activity.usbRuntime, activity.usbManager, activity.scopedTasks, bridge);
        activity.radioControllerHub = new RuntimeServiceHub(14, radioAudio, activity.audioLevelSettings);

        // The retune handler that a band picked on screen goes through: one finite radio operation
        // at a time, checked against the radio's device and session and run on the task scope. The
        // band picker lists the bands of its log, every band while the log is empty.
        if (activity.bandLog == null) {
            activity.bandLog = new ActivityLog();
        }
        activity.throttle = new ThrottleHandler(activity.txCoordinator, activity.qsoSession, activity.ftModeController,
                new OperatorPanel(new DecodeMatcher(0, activity.modeGuard), new UsbHost(binding), activity.radioRuntime,
                        activity.usbRuntime, new DecodeMatcher(3, activity.scopedTasks), bridge::logMessage));

        // The CAT poll, started once a probe has put the radio in receive and cancelled when it goes:
        // each pass reads the radio's state on the task scope and shows its frequency.
        FrequencyController frequencies = new FrequencyController(activity.receiveHistory, activity.radioRuntime,
                bridge);
        RadioReadCallback shown = result -> frequencies.applyFrequency(result.value);
        activity.catPoller = new CatPoller(activity.handler, () -> initializer.taskScope.submit(new TaskRunnable6(
                initializer, initializer.runtime.getLabel(), shown, initializer.runtime.getLastTime(), 12),
                "radio-frequency-poll"), CAT_POLL_MS);
    }
}
