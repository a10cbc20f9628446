package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

/**
 * Radio set-up work that RadioInitializer hands to its background task scope. Kind 3 is the CAT
 * probe after a USB radio is selected: it opens the CAT link of the selected device through the
 * radio control hub, identifies the radio, sets it up and applies its verified state to the radio
 * session, which then receives
 * (the probe token is released by the runnable that runs it, OperatorTaskRunnable kind 21). Kind 6
 * re-calibrates the USB receive audio level with the calibration controller and gives the
 * calibration guard back when it ends. Both give up when the USB selection changed meanwhile.
 */
public final class RadioSetupTask implements Runnable {
    public final RadioInitializer owner;
    public final String deviceKey;
    // The radio session generation (RadioSession.getLastTime()) the work was started for.
    public final long sessionId;
    // Kind 3: the preferred TX audio device; kind 6: the RX audio device that is measured.
    public final AudioDeviceInfo audioDevice;
    // Kind 3: the probe token (SpotSupport); kind 6: the radio state the calibration was started for.
    public final Object state;
    public final int kind;

    public RadioSetupTask(RadioInitializer owner, String deviceKey, long sessionId, AudioDeviceInfo audioDevice,
            Object state, int kind) {
        this.owner = owner;
        this.deviceKey = deviceKey;
        this.sessionId = sessionId;
        this.audioDevice = audioDevice;
        this.state = state;
        this.kind = kind;
    }

    /** The selected USB device, or null when the selection no longer has the key the work was started for. */
    public final UsbDevice selectedDevice() {
        UsbDevice device = ((AudioRouteSelector) owner.logger.activity.components.audioRouting).selectedUsbDevice();
        if (device == null || deviceKey == null || !deviceKey.equals(owner.logger.getUsbDeviceKey(device))) {
            return null;
        }
        return device;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                probeCat();
                return;
            default:
                recalibrateReceiveAudio();
                return;
        }
    }

    private void probeCat() {
        UsbDevice device = selectedDevice();
        if (device == null) {
            owner.logger.logByKind("CAT probe skipped: USB selection changed.");
            return;
        }
        RadioStatus2 status;
        try {
            // The control hub opens (or reuses) the CAT port on the radio's transport thread and
            // runs the identification there.
            status = owner.control.requestDevice(device, hub -> {
                RadioControl2 radio = (RadioControl2) hub.target;
                // The driver puts the identified radio in the state the digital modes need (its
                // split, RIT/XIT, VOX and data-mode writes), verifies it, and the state is read back.
                owner.logger.logByKind(radio.applyExplicitState(radio.detectModel()));
                return radio.readState(true);
            });
        } catch (Exception | LinkageError failure) {
            String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            owner.statusMessage = "CAT probe failed: " + message;
            owner.logger.logByKind(owner.statusMessage);
            owner.logger.runOnUi(owner.logger::refreshPanels);
            return;
        }
        owner.lastProbeTime = Clocks.nowMillis();
        // A probe for an older session generation is not applied to the current one.
        if (owner.runtime.getLastTime() == sessionId && status != null) {
            owner.runtime.applyOperatingState(status);
            // The radio is validated: the session's generation is claimed for this device (its
            // tag is the device key that retunes and polls check), a disconnected session goes
            // into receive, and the CAT poll starts showing its frequency.
            if (status.hasNoError() && owner.runtime.core.cache.claimSequence(sessionId, deviceKey)
                    && !owner.runtime.isConnected()) {
                owner.runtime.changeMode(ConnectionState.RX, "CAT validated");
            }
            owner.logger.runOnUi(owner.logger.activity.catPoller::start);
        }
        RigModel model = owner.runtime.currentStatus();
        owner.deviceName = model == null ? "" : model.label;
        owner.statusMessage = "";
        owner.logger.logByKind("CAT probe: " + (status == null ? "no radio state" : status.describe())
                + (audioDevice == null ? "" : "; TX audio " + AlignmentWindow.describeDevice(audioDevice)));
        owner.logger.runOnUi(owner.logger::refreshPanels);
    }

    private void recalibrateReceiveAudio() {
        UsbDevice device = selectedDevice();
        try {
            if (device == null) {
                owner.calibrationState.failCalibration(sessionId, "USB selection changed.");
            } else {
                // QueryAndCalibrationTask's calibration branch runs on the opened radio: it checks
                // the receive-level support, opens the RX audio device and searches the level.
                CalibrationResult result = owner.control.requestDevice(device,
                        new QueryAndCalibrationTask(owner, sessionId, audioDevice, kind));
                if (result != null) {
                    // The radio panel shows the level the calibration left the radio at.
                    synchronized (owner.audioLevels) {
                        owner.audioLevels.rxLevel = result.level;
                    }
                    owner.logger.logByKind(result.describe());
                }
            }
        } catch (Exception | LinkageError failure) {
            // calibrate() records its own failures; this covers the ones before it started.
            owner.calibrationState.failCalibration(sessionId, failure.getMessage());
        } finally {
            // The guard is given back however the run ended, so a later tap can start again.
            owner.calibrationGuard.set(false);
            owner.logger.runOnUi(owner.logger::refreshPanels);
        }
    }
}
