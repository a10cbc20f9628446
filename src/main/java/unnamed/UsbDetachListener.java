/*
 * Passes each USB device change to RadioInitializer.initializeRadio, and logs the message of any
 * error reported when the radio owner is reset after an unplug.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

public final class UsbDetachListener implements UsbDeviceListener, ErrorHandler {
    public final int index;
    public final RadioInitializer owner;

    public UsbDetachListener(RadioInitializer owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public void handle(Throwable th) {
        RadioInitializer guard = this.owner;
        // A null throwable means the reset succeeded, and nothing is logged.
        if (th != null) {
            guard.logger.logByKind("Radio owner reset after unplug failed: " + th.getMessage());
            return;
        }
        guard.getClass();
    }

    @Override
    public void onUsbDeviceChanged(UsbDevice usbDevice) {
        owner.initializeRadio(usbDevice);
    }

}
