package unnamed;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

/**
 * The one outstanding USB permission request: its device key, the callback to run when it is
 * granted, and the copy kept in preferences so a request survives a restart of the activity. A
 * grant runs the callback through the scheduler after retryDelayMs (PermissionRetryTask).
 */
public final class PermissionTracker {
    public final PermissionHost host;
    public final UsbManager manager;
    public final PendingIntent permissionIntent;
    public final SettingsStore store;
    public final CachedValue requestState;
    public final ScheduleHost scheduler;
    public final long retryDelayMs;
    public UsbDeviceListener pendingCallback;
    public String pendingKey;

    public PermissionTracker(PermissionHost host, UsbManager manager, PendingIntent permissionIntent,
            SettingsStore store, CachedValue requestState, ScheduleHost scheduler, long retryDelayMs) {
        this.host = host;
        this.manager = manager;
        this.permissionIntent = permissionIntent;
        this.store = store;
        this.requestState = requestState;
        this.scheduler = scheduler;
        this.retryDelayMs = retryDelayMs;
    }

    /** Removes the persisted request; commit() so it is gone before the next prompt. */
    public void clearPersistedRequest() {
        if (store == null) {
            return;
        }
        store.prefs.edit()
                .remove("usb_permission_request_key")
                .remove("usb_permission_request_at")
                .commit();
    }
}
