/*
 * Holds the latest USB control device list and the RX and TX audio endpoint lists behind one lock.
 * Replacement methods swap whole lists, and readers get unmodifiable snapshot copies, so callers
 * never see a half-updated list or change the stored ones.
 */
package app.belleto.app;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Current lists of USB control devices and RX/TX audio endpoints. */
final class RadioDeviceController {
    private final ArrayList<UsbDevice> usb = new ArrayList<>();
    private final ArrayList<AudioDeviceInfo> rx = new ArrayList<>();
    private final ArrayList<AudioDeviceInfo> tx = new ArrayList<>();

    /**
     * A null list clears the stored devices rather than keeping the old ones.
     */
    synchronized void replaceUsb(List<UsbDevice> devices) {
        usb.clear();
        if (devices != null) usb.addAll(devices);
    }
    synchronized void replaceAudio(List<AudioDeviceInfo> rxDevices,
                                   List<AudioDeviceInfo> txDevices) {
        rx.clear(); tx.clear();
        if (rxDevices != null) rx.addAll(rxDevices);
        if (txDevices != null) tx.addAll(txDevices);
    }
    synchronized List<UsbDevice> usbDevices() {
        return Collections.unmodifiableList(new ArrayList<>(usb));
    }
    synchronized List<AudioDeviceInfo> rxDevices() {
        return Collections.unmodifiableList(new ArrayList<>(rx));
    }
    synchronized List<AudioDeviceInfo> txDevices() {
        return Collections.unmodifiableList(new ArrayList<>(tx));
    }
    /**
     * An out-of-range index, such as -1 or size(), returns null instead of throwing, so a stale
     * selection index simply yields no device.
     */
    synchronized UsbDevice usbAt(int index) {
        return index >= 0 && index < usb.size() ? usb.get(index) : null;
    }
    synchronized AudioDeviceInfo rxAt(int index) {
        return index >= 0 && index < rx.size() ? rx.get(index) : null;
    }
    synchronized AudioDeviceInfo txAt(int index) {
        return index >= 0 && index < tx.size() ? tx.get(index) : null;
    }
}
