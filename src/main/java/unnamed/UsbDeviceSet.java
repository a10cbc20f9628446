package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * The radio's USB devices: the device chosen for CAT and the CAT control that the TX lock is
 * applied to.
 */
public final class UsbDeviceSet {
    public final CatControl catControl = new CatControl();
    public volatile UsbDevice catDevice;

    public void select(UsbDevice device) {
        this.catDevice = device;
    }
}
