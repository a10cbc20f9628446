/*
 * Starts radio setup for a USB device: it checks that the device is still the selected one, probes
 * CAT access and submits a background setup task. probeCat runs a permission check through
 * SafeCall and logs any message that comes back. When the probe fails, initializeRadio requests
 * USB permission and returns. Otherwise it claims the session state under that state's lock before
 * it submits, and it hands the token back if submission throws or is refused. The constructor
 * checks the collaborators for null, except the logger and the notifier.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RadioInitializer {
    public final CalibrationController calibrationState;
    public final AtomicBoolean calibrationGuard;
    public final RuntimeServiceHub calibrationOperation;
    public final ReceiveAudioHealth audioHealth;
    public final UsbState readiness;
    public String deviceName;
    public final MainActivityBridge logger;
    public final MainActivityBridge notifier;
    public final StationStatusBinder clockSync;
    public final AudioLevels audioLevels;
    public final TxCoordinator transmitOrchestrator;
    public final RadioSession runtime;
    public final SessionAdapter supervisor;
    public final UsbManager usbManager;
    public final RuntimeServiceHub control;
    public String statusMessage = "";
    public long lastProbeTime;
    public final ScopedTasks taskScope;

    public RadioInitializer(RadioSession runtime, SessionAdapter supervisor, RuntimeServiceHub control, UsbManager usbManager, ScopedTasks taskScope, AudioLevels audioLevels, CalibrationController calibrationState, RuntimeServiceHub calibrationOperation, AtomicBoolean calibrationGuard, MainActivityBridge logger, ReceiveAudioHealth audioHealth, UsbState readiness, StationStatusBinder clockSync, TxCoordinator transmitOrchestrator, MainActivityBridge notifier) {
        requireArgument(runtime, "radio runtime");
        this.runtime = runtime;
        requireArgument(supervisor, "radio supervisor");
        this.supervisor = supervisor;
        requireArgument(control, "radio control");
        this.control = control;
        requireArgument(usbManager, "USB manager");
        this.usbManager = usbManager;
        requireArgument(taskScope, "task scope");
        this.taskScope = taskScope;
        requireArgument(audioLevels, "audio levels");
        this.audioLevels = audioLevels;
        requireArgument(calibrationState, "calibration state");
        this.calibrationState = calibrationState;
        requireArgument(calibrationOperation, "calibration operation");
        this.calibrationOperation = calibrationOperation;
        requireArgument(calibrationGuard, "calibration guard");
        this.calibrationGuard = calibrationGuard;
        // probeCat and initializeRadio both dereference logger, so it must be non-null before they
        // run even though it is not checked here.
        this.logger = logger;
        requireArgument(audioHealth, "receive audio health");
        this.audioHealth = audioHealth;
        requireArgument(readiness, "radio readiness");
        this.readiness = readiness;
        requireArgument(clockSync, "clock synchronization");
        this.clockSync = clockSync;
        requireArgument(transmitOrchestrator, "transmit orchestrator");
        this.transmitOrchestrator = transmitOrchestrator;
        this.notifier = notifier;
    }

    /**
     * A null value goes to Checks.fail with a message such as "task scope is required."; a
     * non-null value returns at once.
     */
    public static void requireArgument(Object value, String name) {
        if (value != null) {
            return;
        }
        Checks.fail(name.concat(" is required."));
    }

    /**
     * Returns the check's flag; a non-empty label is logged, and a runtime or linkage error from
     * logging is swallowed so it cannot change the result.
     */
    public final boolean probeCat(UsbDevice device) {
        FlaggedValue result = SafeCall.run(new UsbPermissionCheck(this, device, 1));
        String message = result.label;
        if (!message.isEmpty()) {
            try {
                this.logger.logByKind(message);
            } catch (RuntimeException | LinkageError unused) {
            }
        }
        return result.flag;
    }

    public final void initializeRadio(UsbDevice device) {
        // Nothing happens while the session is paused, which is the state a started probe leaves
        // it in.
        if (device == null || this.runtime.core.paused) {
            return;
        }
        String usbDeviceKey = this.logger.getUsbDeviceKey(device);
        long lastTime = this.runtime.getLastTime();
        AudioDeviceInfo preferredTxDevice = ((AudioRouteSelector) this.logger.activity.components.audioRouting).getPreferredTxDevice();
        UsbDevice selectedDevice = ((AudioRouteSelector) this.logger.activity.components.audioRouting).selectedUsbDevice();
        // Stops if no USB device is selected or the selected one has a different key, so a request
        // for a device that is no longer selected sets nothing up.
        if (selectedDevice == null || !usbDeviceKey.equals(this.logger.getUsbDeviceKey(selectedDevice))) {
            this.logger.logMessage("Radio initialization skipped: USB selection changed.");
            return;
        }
        // Without CAT access, USB permission is requested with a UsbDetachListener and the method
        // returns before any session state is touched.
        if (!probeCat(device)) {
            ((RuntimeServiceHub) this.logger.activity.components.services).requestUsbPermission(device, new UsbDetachListener(this, 0), "Waiting for CAT permission before radio initialization.");
            return;
        }
        SessionAdapter radioSnapshot = this.supervisor;
        long now = Clocks.nowMillis();
        SessionState sessionState = ((RadioSession) radioSnapshot.target).core;
        SpotSupport token = null;
        // Only one probe may start per second while the session is not already busy
        synchronized (sessionState) {
            // The paused test, the throttle and the setting of the token all happen together under
            // the lock, so concurrent callers cannot both get a token; startTime moves only when a
            // token is issued.
            if (!sessionState.paused) {
                if (now - sessionState.startTime >= 1000L) {
                    sessionState.startTime = now;
                    sessionState.paused = true;
                    token = new SpotSupport(14);
                    sessionState.current = token;
                }
            }
        }
        // No token means the session was paused or the last start was under 1000 ms ago.
        if (token == null) {
            return;
        }
        SessionAdapter owner = this.supervisor;
        ScopedTasks scopedTasks = this.taskScope;
        // The same token goes to the setup task and to the runnable that wraps it.
        RadioSetupTask radioSetupTask = new RadioSetupTask(this, usbDeviceKey, lastTime, preferredTxDevice, token, 3);
        boolean submitted;
        // Whether submission throws or is refused, the token goes back through releaseCarrier; a
        // thrown error is rethrown after that.
        try {
            submitted = scopedTasks.submit(new OperatorTaskRunnable(owner, radioSetupTask, token, 21), "radio-cat-probe");
        } catch (Throwable th) {
            owner.releaseCarrier(token);
            throw th;
        }
        if (!submitted) {
            owner.releaseCarrier(token);
        }
        // A refused submission is also logged.
        if (!submitted) {
            this.logger.logByKind("CAT probe deferred: background task scope is unavailable.");
        }
    }
}
