package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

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
     * When each device's running transmit audio started, on its own clock (nowMillis). An
     * interface holds no fields, so the marks are kept here by device; a device that is dropped
     * drops its mark with it.
     */
    Map<RadioAudioDevice, Long> AUDIO_STARTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Marks the start of this device's transmit audio (a tune carrier), the zero of elapsed(). */
    default void markAudioStart() {
        AUDIO_STARTS.put(this, nowMillis());
    }

    /**
     * Milliseconds since markAudioStart on this device's clock; 0 while no start is marked. The
     * tune's stop check ends the carrier once this reaches its timeout.
     */
    default long elapsed() {
        Long started = AUDIO_STARTS.get(this);
        return started == null ? 0L : Math.max(0L, nowMillis() - started);
    }

    /**
     * By default the period is 3.0.
     */
    default double getDefaultPeriod() {
        return 3.0;
    }
}
