package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Runs a radio call on the USB CAT worker that owns the device, with the runtime services of
 * that connection, and returns what the call returned. Calls are serialized with the rest of the
 * CAT traffic; a failure of the call, or of opening the device, is thrown to the caller.
 */
public interface UsbExecutor {
    Object callWithDevice(UsbDevice device, ThrowingFunction call) throws Exception;
}
