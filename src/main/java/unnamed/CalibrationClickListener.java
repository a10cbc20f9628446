/*
 * Guards and starts a background USB receive-audio calibration, or resets the TX audio level
 * settings and arms monitoring of the next transmission. The calibration path shows a toast and
 * stops when a device, snapshot, known model, connection or identification is missing, when the
 * model lacks manual adjustment, when anything is transmitting, or when recording is not
 * permitted. Once past these checks it claims a shared guard, clears the receive-audio health
 * state, records the start, stops rig polling, refreshes the panels and submits a setup task. If
 * the task scope rejects the task, it releases the guard and records the calibration as failed.
 */
package unnamed;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.view.View;
import android.widget.Toast;
import app.belleto.app.MainPanelController;

/**
 * Action 0 starts USB receive-audio recalibration after checking the radio,
 * the TX state and the microphone permission. Any other action arms the TX
 * audio monitor for the next transmission.
 */
public final class CalibrationClickListener implements View.OnClickListener {
    public final RadioPanelController owner;
    public final int action;

    public CalibrationClickListener(RadioPanelController owner, int action) {

        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        RadioPanelController controller = this.owner;
        switch (action) {
            case 0: {
                RadioInitializer radioInitializer = controller.host.host.activity.radioInitializer;
                UsbDevice usbDevice = ((ActivityBinding) radioInitializer.logger.activity.services.binding).getUsbDevice();
                AudioDeviceInfo audioDevice = ((ActivityBinding) radioInitializer.logger.activity.services.binding).getAudioDevice();
                RadioStatus2 snapshot = radioInitializer.runtime.getState();
                // Read once so that the calibration start, the setup task and any failure record
                // all get the same timestamp.
                long lastTime = radioInitializer.runtime.getLastTime();
                // Short-circuit order matters here: snapshot is null-checked before its mode is
                // read. Every failed condition ends in the same toast.
                if (usbDevice == null || audioDevice == null || snapshot == null || snapshot.mode == RigModel.UNKNOWN || !radioInitializer.runtime.isConnected() || !radioInitializer.runtime.isIdentified()) {
                    Toast.makeText(radioInitializer.logger.activity,
                            "Connect and identify a supported radio before re-calibrating.", Toast.LENGTH_LONG).show();
                    // The panel and the clock host are refreshed even on this early return.
                    ClockHost clockHost = (ClockHost) radioInitializer.logger.activity.services.clock;
                    ((MainPanelController) ((MainActivityBridge) clockHost.bridge).activity.services.panel).refreshStatus();
                    clockHost.refresh();
                    return;
                }

                boolean supportsRxAudio = radioInitializer.runtime.getCapabilities().manual;
                // Only the first failing check below is reported: capability first, then an active
                // or pending transmission or a running TX worker, then record permission.
                if (!supportsRxAudio) {
                    Toast.makeText(radioInitializer.logger.activity, snapshot.mode.label.concat(" does not support CAT receive-audio adjustment."), Toast.LENGTH_LONG).show();
                } else if (((TransmitTracker) radioInitializer.logger.activity.txState.second).isTransmitting() || radioInitializer.logger.activity.txCoordinator.worker.running || ((TransmitTracker) radioInitializer.logger.activity.txState.second).pending.active) {
                    Toast.makeText(radioInitializer.logger.activity, "Stop transmitting and Auto CQ before re-calibrating receive audio.", Toast.LENGTH_LONG).show();
                } else if (!((ActivityBinding) radioInitializer.logger.activity.services.binding).hasRecordPermission()) {
                    Toast.makeText(radioInitializer.logger.activity, "Microphone permission is required to measure USB receive audio.", Toast.LENGTH_LONG).show();
                    ServiceStatus permissionRequest = radioInitializer.logger.activity.audioPermission;
                    // checkSelfPermission returns 0 only when the permission is granted. The
                    // request is therefore flagged enabled, and the launcher run, only while the
                    // activity still lacks RECORD_AUDIO.
                    if (((Activity) permissionRequest.items).checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                        permissionRequest.enabled = true;
                        ((PickerLauncher) permissionRequest.owner).run();
                    }
                } else {
                    // Only one caller wins the false-to-true swap. A second tap while the guard is
                    // held gets the short toast and starts nothing.
                    boolean started = radioInitializer.calibrationGuard.compareAndSet(false, true);
                    if (!started) {
                        Toast.makeText(radioInitializer.logger.activity, "USB receive audio calibration is already running.", Toast.LENGTH_SHORT).show();
                    } else {
                        String deviceKey = radioInitializer.logger.getUsbDeviceKey(usbDevice);
                        ReceiveAudioHealth healthMonitor = radioInitializer.logger.activity.receiveAudioHealth;
                        ProgressState progressState = healthMonitor.monitor;
                        // The three progress fields are reset together under the object's own
                        // lock, so code synchronized on it never sees a partial reset.
                        synchronized (progressState) {
                            progressState.min = 0;
                            progressState.max = 0;
                            progressState.enabled = false;
                        }
                        healthMonitor.statusText = "";
                        radioInitializer.calibrationState.startCalibration(lastTime, snapshot.mode.label, true);
                        radioInitializer.logger.activity.radioStatusText = "Radio: calibrating USB receive audio";
                        RuntimeServiceHub coordinator = (RuntimeServiceHub) radioInitializer.logger.activity.services.serviceHub;
                        // The poller is stopped under the hub's lock; when it is null there is
                        // nothing to stop.
                        synchronized (coordinator) {
                            RigPoller poller = ((MainActivityBridge) coordinator.target).activity.rigPoller;
                            if (poller != null) {
                                poller.stop();
                            }
                        }
                        ClockHost clockHost = (ClockHost) radioInitializer.logger.activity.services.clock;
                        ((MainPanelController) ((MainActivityBridge) clockHost.bridge).activity.services.panel).refreshStatus();
                        clockHost.refresh();
                        ((RuntimeServiceHub) radioInitializer.logger.activity.services.serviceHub).showWorkflow();
                        // The device key, timestamp, audio device and snapshot captured above all
                        // go to the task, and the name string labels it in the scope.
                        boolean accepted = radioInitializer.taskScope.submit(new RadioSetupTask(radioInitializer, deviceKey, lastTime, audioDevice, snapshot, 6), "radio-rx-audio-recalibration");
                        if (!accepted) {
                            // Releasing the guard here matters: if it stayed true, every later tap
                            // would fail the swap and report a calibration already running.
                            radioInitializer.calibrationGuard.set(false);
                            radioInitializer.calibrationState.failCalibration(lastTime, "Background task scope is unavailable.");
                            ClockHost failedClockHost = (ClockHost) radioInitializer.logger.activity.services.clock;
                            ((MainPanelController) ((MainActivityBridge) failedClockHost.bridge).activity.services.panel).refreshStatus();
                            failedClockHost.refresh();
                            radioInitializer.logger.refreshPanels();
                        }
                    }
                }
                break;
            }
            default: {
                RuntimeServiceHub hub = controller.host.host.activity.radioControllerHub;
                RadioDeviceController manualAudioRecorder = hub == null ? null : (RadioDeviceController) hub.target;
                MainActivityBridge bridge = (MainActivityBridge) manualAudioRecorder.controller;
                AudioLevelSettings audioLevelSettings = bridge.activity.audioLevelSettings;
                // The locked flag, the cleared ratio and the zero update time are set together
                // under the settings' lock.
                synchronized (audioLevelSettings) {
                    audioLevelSettings.locked = true;
                    audioLevelSettings.ratio = null;
                    audioLevelSettings.updatedAt = 0L;
                }
                // The log line names the radio model through the session descriptor and is written
                // after the settings reset.
                String event = "TX_AUDIO_MONITOR|event=ARMED|model=" + ((RadioSession) manualAudioRecorder.activityLauncher).getDescriptor();
                ((ActivityBinding) bridge.activity.services.binding).log(event);
                bridge.resumeOperating();
                bridge.showToast("The next normal TX will be monitored. BelleTo will not key the radio.", true);
            }
        }
    }
}
