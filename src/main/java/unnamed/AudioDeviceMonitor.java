/*
 * Forwards Android's audio device added and removed callbacks to the USB monitor. Each device
 * array is wrapped in an AudioDeviceTask, with kind 0 for added and 1 for removed, and is run
 * through runSafely with a label that names the callback.
 */
package unnamed;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceMonitor extends AudioDeviceCallback {
    public final UsbAudioMonitor usbMonitor;

    public AudioDeviceMonitor(final UsbAudioMonitor usbMonitor) {
        this.usbMonitor = usbMonitor;
    }

    @Override
    public final void onAudioDevicesAdded(final AudioDeviceInfo[] array) {
        this.usbMonitor.runSafely(new AudioDeviceTask(this, array, 0), "audio-device-added callback");
    }

    @Override
    public final void onAudioDevicesRemoved(final AudioDeviceInfo[] array) {
        this.usbMonitor.runSafely(new AudioDeviceTask(this, array, 1), "audio-device-removed callback");
    }
}
