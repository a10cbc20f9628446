package unnamed;

import android.hardware.usb.UsbManager;

/**
 * The USB side of radio readiness: the manager that is asked whether the app may open a radio's
 * USB device (UsbPermissionCheck kind 0).
 */
public final class UsbState {
    public final UsbManager usbManager;

    public UsbState(UsbManager usbManager) {
        this.usbManager = usbManager;
    }
}
