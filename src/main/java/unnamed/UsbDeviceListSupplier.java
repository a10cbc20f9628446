package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the attached USB devices for a device inventory, as AndroidEnvProbe lists the audio
 * devices. The background service (kind 0) and the radio device controller (kind 1) ask for the
 * same list.
 */
public final class UsbDeviceListSupplier implements ProbeTask {
    public final UsbManager usbManager;
    public final int kind;

    public UsbDeviceListSupplier(UsbManager usbManager, int kind) {
        this.usbManager = usbManager;
        this.kind = kind;
    }

    @Override
    public ArrayList run() {
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        // A missing device map gives an empty list, so callers never receive null.
        ArrayList list = new ArrayList();
        if (devices != null) {
            for (UsbDevice device : devices.values()) {
                if (device != null) {
                    list.add(device);
                }
            }
        }
        return list;
    }
}
