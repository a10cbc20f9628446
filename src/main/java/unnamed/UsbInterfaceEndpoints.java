/*
 * Groups a control and a data USB interface with an inbound and an outbound endpoint as final
 * fields, each set once by the constructor.
 */
package unnamed;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class UsbInterfaceEndpoints {
    public final UsbInterface controlInterface;
    public final UsbInterface dataInterface;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;

    public UsbInterfaceEndpoints(UsbInterface controlInterface, UsbInterface dataInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }
}
