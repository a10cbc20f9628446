/*
 * Callback interface that receives a UsbDevice when a device change is reported.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

public interface UsbDeviceListener {
  void onUsbDeviceChanged(UsbDevice device);
}
