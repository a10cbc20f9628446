package unnamed;

import android.hardware.usb.UsbDevice;

import app.belleto.app.MainActivity;

/**
 * Asks the radio on a USB device for something over CAT (MainActivity.usbPrompt): the work is
 * handed to the activity's USB CAT runtime (usbRuntime), which opens the device's CAT port (or
 * reuses it) on the session's transport thread and waits for the result. A failure of the work is
 * rethrown as it was thrown.
 */
public final class MainUsbPrompt {
    public final MainActivity activity;

    public MainUsbPrompt(MainActivity activity) {
        this.activity = activity;
    }

    /** The work's result read from the radio on device, e.g. the text of a radio status reply. */
    public Object request(UsbDevice device, ThrowingFunction work) {
        RuntimeServiceHub cat = activity.usbRuntime;
        if (cat == null) {
            SpotClient.fail("The radio runtime is not attached.");
        }
        return cat.openCat(device, work);
    }
}
