/*
 * Callable that asks the hub to request access to one USB device. It passes a DeviceCallback bound
 * to the controller and this id, and returns whatever requestDevice returns.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

public final class UsbDeviceTask2 implements CallableAction {
    public final RadioDeviceController owner;
    public final UsbDevice device;
    public final int id;
    public final int mode;

    public UsbDeviceTask2(RadioDeviceController controller, UsbDevice device,
                            int id, int mode) {
        this.owner = controller;
        this.device = device;
        this.id = id;
        this.mode = mode;
    }

    @Override
    public final Object call() {
        switch (mode) {
            // Mode 0 builds the callback with flag 1; any other mode uses flag 0.
            case 0:
                return ((RuntimeServiceHub) owner.qsoLauncher)
                        .requestDevice(device, new DeviceCallback(
                                owner, id, 1));
            default:
                return ((RuntimeServiceHub) owner.qsoLauncher)
                        .requestDevice(device, new DeviceCallback(
                                owner, id, 0));
        }
    }
}
