package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Sets up the radio's USB audio for a transmission: the configuring work runs on the radio's CAT
 * session at transmit priority, so it is not queued behind receive-side requests, and its result
 * is the report the transmitter appends to its log.
 */
public final class AudioDeviceConfigurator {
    public final RuntimeServiceHub hub;

    public AudioDeviceConfigurator(RuntimeServiceHub hub) {
        this.hub = hub;
    }

    public Object configureAudioDevice(UsbDevice device, ThrowingFunction work) {
        return hub.requestTransmitDevice(device, work);
    }
}
