package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

/**
 * One audio device that a radio uses, either a USB device, an AudioDeviceInfo, or both.
 */
public interface RadioAudioDevice {
    String getName();

    UsbDevice getUsbDevice();

    String getSerial();

    AudioDeviceInfo getAudioDeviceInfo();

    double getSampleRate();

    long getLatency();

    void writeAudio(short[] data, int offset, int count);

    void logMessage(String message);

    void reset();

    default TuneOptions getFallbackMode() {
        return TuneOptions.DEFAULT;
    }

    /**
     * By default the period is 3.0 and the fallback mode is TuneOptions.DEFAULT.
     */
    default double getDefaultPeriod() {
        return 3.0;
    }
}
