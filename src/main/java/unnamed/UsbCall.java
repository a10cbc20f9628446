package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.Callable;

/**
 * The keying step of an SWR sweep point in key mode 2, run as a DeadlineTask so that it can be
 * abandoned at the point's deadline: it keys the tune session's transmitter on the device through
 * the sweep's runtime hub and returns the radio's answer. kind 8 is that keying step.
 */
public final class UsbCall implements Callable<String> {
    public final NetworkClockSync owner;
    public final UsbDevice device;
    public final RadioSession4 radio;
    public final int kind;

    public UsbCall(NetworkClockSync owner, UsbDevice device, RadioSession4 radio, int kind) {
        this.owner = owner;
        this.device = device;
        this.radio = radio;
        this.kind = kind;
    }

    @Override
    public String call() throws Exception {
        RuntimeServiceHub hub = ((ClockHost) owner.pending).hub;
        // Opcode 10 keys the transmitter, the same command the other key modes send directly.
        return hub.requestDevice(device, new DeviceCommand(radio, 10));
    }
}
