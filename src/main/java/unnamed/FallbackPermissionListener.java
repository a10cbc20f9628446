package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Stands in for the callback of a USB permission request that kept none (RadioTask): once the
 * permission is granted, the radio is initialised again with the device.
 */
public final class FallbackPermissionListener implements UsbDeviceListener {
    public final int kind;
    public final MainActivityBridge owner;

    public FallbackPermissionListener(int kind, MainActivityBridge owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onUsbDeviceChanged(UsbDevice device) {
        owner.logByKind("USB|event=PERMISSION_FALLBACK|" + AdifParser.describeDevice(device, owner.activity.usbManager));
        owner.activity.radioInitializer.initializeRadio(device);
    }
}
