package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * Sets the radio's USB audio level on the radio session: kind 0 the receive (output) level, any
 * other kind the transmit (input) level. The level the radio confirms is stored in the
 * controller's AudioLevels, so the panel shows what the radio accepted, not what was asked.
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
        AudioLevels levels = (AudioLevels) controller.component;
        if (kind == 0) {
            int applied = radio.setAudioOutputLevel(level);
            // Stored under the levels' lock, like the readback after connect.
            synchronized (levels) {
                levels.rxLevel = AudioLevels.clamp(applied, 0, Math.max(1, levels.rxMax));
            }
            return applied;
        }
        int applied = radio.setAudioInputLevel(level);
        synchronized (levels) {
            levels.txLevel = AudioLevels.clamp(applied, 0, Math.max(1, levels.txMax));
        }
        return applied;
    }
}
