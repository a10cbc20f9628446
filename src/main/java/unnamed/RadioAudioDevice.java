package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

/**
 * One audio device that a radio uses, either a USB device, an AudioDeviceInfo, or both.
 * ReceiveHostAdapter implements it under its capture names; the get* names that the radio
 * features call hand on to those.
 */
public interface RadioAudioDevice {
    String captureSummary();

    UsbDevice usbDevice();

    String feedStatus();

    AudioDeviceInfo audioDevice();

    double dialFrequency();

    long nowMillis();

    void onAudio(short[] samples, int offset, int length);

    void log(String message);

    void resetCapture();

    TuneOptions tuneOptions();

    double inputLevel();

    default String getName() {
        return captureSummary();
    }

    default UsbDevice getUsbDevice() {
        return usbDevice();
    }

    default String getSerial() {
        return feedStatus();
    }

    default AudioDeviceInfo getAudioDeviceInfo() {
        return audioDevice();
    }

    default double getSampleRate() {
        return dialFrequency();
    }

    default long getLatency() {
        return nowMillis();
    }

    default void writeAudio(short[] data, int offset, int count) {
        onAudio(data, offset, count);
    }

    default void logMessage(String message) {
        log(message);
    }

    default void reset() {
        resetCapture();
    }

    default TuneOptions getFallbackMode() {
        return tuneOptions();
    }

    /**
     * By default the period is 3.0.
     */
    default double getDefaultPeriod() {
        return 3.0;
    }
}
