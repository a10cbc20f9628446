package unnamed;

import android.media.AudioDeviceInfo;

/** The transmit audio route the operator chose; null while no verified USB output is selected. */
public interface TransmitRouteSelector {
    AudioDeviceInfo selectedDevice();
}
