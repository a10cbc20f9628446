package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Reads the radio's RX audio level on request from the main panel: bridge is the activity's
 * bridge, deviceController the radio's device controller, rigIndicator the rig model chip the
 * panel refreshes, and tasks the scoped task runner the read goes through. The callers cast each
 * slot to the type they expect.
 */
public class AudioLevelReader {
    public final Object bridge;
    public final Object deviceController;
    public final Object rigIndicator;
    public final Object tasks;

    public AudioLevelReader(Object bridge, Object deviceController, Object rigIndicator, Object tasks) {
        this.bridge = bridge;
        this.deviceController = deviceController;
        this.rigIndicator = rigIndicator;
        this.tasks = tasks;
    }

    /** A level can only be read from an attached device that the app holds USB permission for. */
    public boolean canRead(UsbDevice device) {
        if (device == null) {
            return false;
        }
        UsbManager manager = ((MainActivityBridge) bridge).activity.getSystemService(UsbManager.class);
        return manager != null && manager.hasPermission(device);
    }
}
