/*
 * Reacts to an audio-device add or remove callback and reports it through the activity bridge.
 * Both branches first post a RadioActionTask through runQuietly: action 8 for added devices, 9 for
 * removed ones. Both then log the device list to file, and every path ends with applyTxLock(false)
 * on the runtime hub. On removal the radio is reset when the removed devices include the selected
 * RX or TX device. It is also reset when a removed device's name matches the current radio status
 * according to RigAudioProfiles.
 */
package unnamed;

import android.media.AudioDeviceInfo;

import app.belleto.app.MainActivity;

/*
 * Handles audio devices being added (mode 0) or removed (any other mode).
 */
public final class AudioDeviceTask implements Runnable {

    public final AudioDeviceMonitor owner;

    public final AudioDeviceInfo[] devices;

    public final int mode;

    public AudioDeviceTask(AudioDeviceMonitor owner, AudioDeviceInfo[] devices, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.devices = devices;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ActivityBinding activity = this.owner.usbMonitor.logger;
                // A null device array becomes empty, so describeAudioDevices gets an array and the
                // added log reads with no devices.
                AudioDeviceInfo[] audioDevices = this.devices == null ? new AudioDeviceInfo[0] : this.devices;
                MainActivityBridge bridge = activity.bridge;
                BelletoUtils.runQuietly(new RadioActionTask(bridge, 8));
                String logMessage = "Audio devices added: " + bridge.describeAudioDevices(audioDevices);
                bridge.logInfoToFile(logMessage);
                ((RuntimeServiceHub) bridge.activity.controllers.runtimeHub).applyTxLock(false);
                return;
            }
            default: {
                ActivityBinding activity = this.owner.usbMonitor.logger;
                AudioDeviceInfo[] audioDevices = this.devices;
                if (audioDevices == null) {
                    audioDevices = new AudioDeviceInfo[0];
                }
                MainActivityBridge bridge = activity.bridge;
                MainActivity activityRef = bridge.activity;
                BelletoUtils.runQuietly(new RadioActionTask(bridge, 9));
                // Both selections are read before refreshSelection runs in the loop below, so they
                // still name the devices chosen before this removal.
                AudioDeviceInfo selectedRx = ((ActivityBinding) activityRef.controllers.audioBinding).selectedRxDevice();
                AudioDeviceInfo selectedTx = ((ActivityBinding) activityRef.controllers.audioBinding).selectedTxDevice();
                boolean removedRx = bridge.isSameAudioDevice(audioDevices, selectedRx);
                boolean removedTx = bridge.isSameAudioDevice(audioDevices, selectedTx);
                String logMessage = "Audio devices removed: " + bridge.describeAudioDevices(audioDevices) + "; selectedRxRemoved=" + removedRx + "; selectedTxRemoved=" + removedTx;
                bridge.logInfoToFile(logMessage);
                // A selected-device hit resets immediately and skips the name-matching loop.
                if (removedRx || removedTx) {
                    String reason = "radio audio device unplugged";
                    bridge.resetRadioAfterUnplug(reason);
                    ((RuntimeServiceHub) activityRef.controllers.runtimeHub).applyTxLock(false);
                } else {
                    // A removed device that matches the configured radio also counts as an unplug
                    MainActivityBridge resources = (MainActivityBridge) ((RuntimeServiceHub) activityRef.controllers.runtimeHub).target;
                    // Null entries are skipped. The first device whose name matches the radio
                    // status resets the radio and returns, so the reset happens at most once per
                    // task.
                    for (AudioDeviceInfo audioDevice : audioDevices) {
                        ClockHost activity2 = (ClockHost) resources.activity.controllers.clockHost;
                        if (audioDevice != null) {
                            MainActivity radioActivity = ((MainActivityBridge) activity2.bridge).activity;
                            ((ActivityBinding) radioActivity.controllers.audioBinding).refreshSelection();
                            if (RigAudioProfiles.matchesRadio(radioActivity.radioSession.currentStatus(), AlignmentWindow.deviceName(audioDevice))) {
                                String reason = "radio audio device unplugged";
                                bridge.resetRadioAfterUnplug(reason);
                                ((RuntimeServiceHub) activityRef.controllers.runtimeHub).applyTxLock(false);
                                return;
                            }
                        }
                    }
                    ((RuntimeServiceHub) activityRef.controllers.runtimeHub).applyTxLock(false);
                }
            }
        }
    }
}
