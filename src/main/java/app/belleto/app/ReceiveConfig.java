/*
 * Holds the receive digital mode and its audio input device as one immutable pair; either may be
 * null.
 */
package app.belleto.app;

import android.media.AudioDeviceInfo;

final class ReceiveConfig {
    final DigitalMode mode;
    final AudioDeviceInfo rxAudioDevice;

    ReceiveConfig(DigitalMode mode, AudioDeviceInfo rxAudioDevice) {
        this.mode = mode;
        this.rxAudioDevice = rxAudioDevice;
    }
}
