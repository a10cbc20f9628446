package unnamed;

import android.hardware.usb.UsbManager;

/**
 * A USB permission grant that is still settling: the bridge the checks log through, the USB
 * manager that answers whether the permission is active, and the delay between two checks
 * (DispatchTask3's permission branch checks up to five times).
 */
public final class UsbPermissionRequestTracker {
    public final MainActivityBridge log;
    public final UsbManager usbManager;
    public final long expiryMillis;

    public UsbPermissionRequestTracker(MainActivityBridge log, UsbManager usbManager, long expiryMillis) {
        this.log = log;
        this.usbManager = usbManager;
        this.expiryMillis = expiryMillis;
    }
}
