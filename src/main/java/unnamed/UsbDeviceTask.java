/*
 * Opens a USB device and then starts a CQ transmission. run asks the runtime hub for the device
 * and stores the string it returns in the shared AtomicReference. It then starts transmit on the
 * session host's audio coordinator with the captured mode, timestamp and power callback.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.atomic.AtomicReference;

public final class UsbDeviceTask implements Action {
    public final OperatorPanel owner;
    public final AtomicReference resultRef;
    public final UsbDevice device;
    public final FtMode mode;
    public final long timestamp;
    public final RfPowerAdjuster callback;

    public UsbDeviceTask(OperatorPanel owner, AtomicReference resultRef, UsbDevice device,
                         FtMode mode, long timestamp, RfPowerAdjuster callback) {
        this.owner = owner;
        this.resultRef = resultRef;
        this.device = device;
        this.mode = mode;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public final void run() {
        OperatorPanel owner = this.owner;
        // In the CQ transmit role owner.controller is the operating controller; the CAT hub is runtime.
        RuntimeServiceHub controller = ((RuntimeServiceHub) owner.runtime);
        // Gives the hub a consumer that reports back to the owning panel.
        TaskRunner2 consumer = new TaskRunner2(6, owner);

        String result = (String) controller.requestDevice(device, consumer);
        // The result is stored before transmit starts, and transmit starts unconditionally, even
        // when the result is null.
        resultRef.set(result);

        CqTransmitBridge worker = ((CqTransmitBridge) owner.txSession);
        TxAudioHost coordinator = worker.host;
        coordinator.startTransmit(mode, timestamp, "CQ", callback);
    }
}
