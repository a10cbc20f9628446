/*
 * Builds plain-text descriptions of an Android USB device for diagnostic output. deviceLabel gives
 * a one-line identity string. describeDevice uses that label as a header, then walks every
 * interface and each of its endpoints, adding one indented line for each.
 */
package app.belleto.app;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** USB diagnostic text formatting. */
final class UsbText {
    private UsbText() {}

    /**
     * Vendor and product IDs are zero-padded to four lowercase hex digits, so a vendor ID of 0x403
     * prints as "VID 0x0403".
     */
    static String deviceLabel(UsbDevice device) {
        return "VID 0x" + hex4(device.getVendorId())
                + " PID 0x" + hex4(device.getProductId())
                + " " + device.getDeviceName();
    }

    static String describeDevice(UsbDevice device) {
        StringBuilder out = new StringBuilder();
        // The text begins with a newline, so the label starts on its own line when the result is
        // appended to earlier text.
        out.append("\n").append(deviceLabel(device)).append("\n");
        out.append("  class/sub/proto=").append(device.getDeviceClass())
                .append("/").append(device.getDeviceSubclass())
                .append("/").append(device.getDeviceProtocol()).append("\n");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            out.append("  interface ").append(i)
                    .append(" id=").append(intf.getId())
                    .append(" class/sub/proto=")
                    .append(intf.getInterfaceClass())
                    .append("/").append(intf.getInterfaceSubclass())
                    .append("/").append(intf.getInterfaceProtocol())
                    .append(" endpoints=").append(intf.getEndpointCount())
                    .append("\n");
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                // Endpoint addresses come from Integer.toHexString without padding, unlike the
                // IDs, so address 0x81 prints as "addr=0x81". Direction prints IN only when it
                // equals USB_DIR_IN; any other value prints OUT.
                out.append("    endpoint ").append(e)
                        .append(" addr=0x").append(Integer.toHexString(ep.getAddress()))
                        .append(" type=").append(ep.getType())
                        .append(" dir=").append(ep.getDirection() == UsbConstants.USB_DIR_IN ? "IN" : "OUT")
                        .append(" maxPacket=").append(ep.getMaxPacketSize())
                        .append("\n");
            }
        }
        return out.toString();
    }

    private static String hex4(int value) { return String.format("%04x", value); }
}
