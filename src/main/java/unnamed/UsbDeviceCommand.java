package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * Sets the radio's USB audio level on the radio session: kind 0 the receive (output) level, any
 * other kind the transmit (input) level. It runs on the device through the runtime hub, in the
 * same form as the level readback after connect.
 */
public final class UsbDeviceCommand implements CallableAction, ThrowingFunction {
    public final RadioDeviceController controller;
    public final UsbDevice device;
    public final int level;
    public final int kind;

    public UsbDeviceCommand(RadioDeviceController controller, UsbDevice device, int level, int kind) {
        this.controller = controller;
        this.device = device;
        this.level = level;
        this.kind = kind;
    }

    @Override
    public Object call() throws IOException, InterruptedException {
        return ((RuntimeServiceHub) controller.qsoLauncher).requestDevice(device, this);
    }

    @Override
    public Object apply(RuntimeServiceHub services) throws IOException {
        RadioControl2 radio = (RadioControl2) services.target;
        if (kind != 0) {
            return radio.setAudioInputLevel(level);
        }
        // The radio answers with the receive level it accepted, which the radio panel shows.
        int accepted = radio.setAudioOutputLevel(level);
        AudioLevels levels = (AudioLevels) controller.qsoController;
        synchronized (levels) {
            levels.rxLevel = accepted;
        }
        return accepted;
    }
}
