/*
 * Answers whether a USB device has permission, choosing where the UsbManager comes from by kind.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.function.BooleanSupplier;

public final class UsbPermissionCheck implements BooleanSupplier {
    public final int kind;
    public final Object target;
    public final UsbDevice callback;

    public UsbPermissionCheck(Object target, UsbDevice callback, int kind) {
        this.kind=kind;
        this.target=target;
        this.callback=callback;
    }

    @Override
    public boolean getAsBoolean() {
        boolean value = true;
        // With kind 0, target is a UsbState and a null device gives false. With kind 1, target is
        // a RadioInitializer and the device is not null-checked. With any other kind, target is
        // the UsbManager itself and both it and the device must be non-null.
        switch(kind){case 0: value=callback != null && ((UsbState)target).usbManager.hasPermission(callback);break;case 1: value=((RadioInitializer)target).usbManager.hasPermission(callback);break;default:value=target != null && callback != null && ((UsbManager)target).hasPermission(callback);break;}
        return value;
    }
}
