/*
 * Small helpers for USB audio and work specs. describeUsbDevice prints the vendor and product ids
 * as four lowercase hex digits plus the device name, so vendor id 1 prints as "VID 0x0001".
 * audioOutputError returns the first failed check, in the order initialization, explicit USB
 * selection, then preferred-device acceptance, and an empty string when all pass. toDescriptor
 * pairs a WorkSpec's generation with its id.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

public abstract class UsbAudioUtils {
    public static String describeUsbDevice(UsbDevice device) {
        return "VID 0x" + String.format("%04x", device.getVendorId())
                + " PID 0x" + String.format("%04x", device.getProductId())
                + " " + device.getDeviceName();
    }

    public static final WorkGenerationalId toDescriptor(WorkSpec spec) {
        return new WorkGenerationalId(spec.generation, spec.id);
    }

    public static String audioOutputError(boolean initialized, boolean explicitUsbOutputSelected, boolean preferredDeviceAccepted) {
        if (!initialized) {
            return "AudioTrack did not initialize.";
        }
        if (!explicitUsbOutputSelected) {
            return "TX requires an explicitly selected USB audio output.";
        }
        if (!preferredDeviceAccepted) {
            return "AudioTrack rejected the preferred USB output.";
        }
        return "";
    }
}
