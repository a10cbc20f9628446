package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Hands a granted USB device to the callback that asked for it. The grant can reach the app
 * before the device is listed with its permission, so a device that is not ready yet is looked
 * for again after the tracker's retry delay, up to maxAttempts runs in all.
 */
public final class PermissionRetryTask implements Runnable {
    public final PermissionTracker tracker;
    public final String deviceKey;
    public final int attempt;
    public final UsbDeviceListener listener;
    public final int maxAttempts;

    public PermissionRetryTask(PermissionTracker tracker, String deviceKey, int attempt,
            UsbDeviceListener listener, int maxAttempts) {
        this.tracker = tracker;
        this.deviceKey = deviceKey;
        this.attempt = attempt;
        this.listener = listener;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public void run() {
        UsbDevice device = null;
        for (UsbDevice candidate : tracker.manager.getDeviceList().values()) {
            if (deviceKey != null && deviceKey.equals(ActivityBinding.deviceKey(candidate))) {
                device = candidate;
                break;
            }
        }
        if (device != null && tracker.manager.hasPermission(device)) {
            listener.onUsbDeviceChanged(device);
            return;
        }
        if (attempt + 1 < maxAttempts) {
            tracker.scheduler.handler.postDelayed(
                    new PermissionRetryTask(tracker, deviceKey, attempt + 1, listener, maxAttempts),
                    tracker.retryDelayMs);
            return;
        }
        tracker.host.logDiagnostic("USB|event=PERMISSION_RETRY_EXHAUSTED|key=" + deviceKey
                + "|attempts=" + maxAttempts + "|present=" + (device != null));
    }
}
