/*
 * A single broadcast receiver class whose kind selects its role. Kinds 0 and 1 hand USB device and
 * USB permission broadcasts to a UsbAudioMonitor, wrapped as tasks run through its runSafely. Any
 * other kind treats target as a BatteryStateTracker, whose own kind picks the events it follows.
 * Tracker kind 0 follows charger and charging events, kind 1 battery low and okay, and any other
 * kind storage low and ok. Each maps its events to a published true or false.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Shared receiver: kinds 0 and 1 forward USB broadcasts, any other kind feeds a state tracker.
public final class SystemEventReceiver extends BroadcastReceiver {
    public final int kind;
    /**
     * Must be a UsbAudioMonitor for kinds 0 and 1 and a BatteryStateTracker for any other kind;
     * any other type fails the cast in onReceive.
     */
    public final Object target;

    public SystemEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                ((UsbAudioMonitor) target).runSafely(
                        new RadioTask(17, this, intent),
                        "USB device broadcast"
                );
                return;
            case 1:
                ((UsbAudioMonitor) target).runSafely(
                        new RadioTask(18, this, intent),
                        "USB permission broadcast"
                );
                return;
            default:
                BatteryStateTracker tracker = (BatteryStateTracker) target;
                switch (tracker.kind) {
                    case 0: {
                        String action = intent.getAction();
                        // A broadcast without an action is dropped before anything is logged.
                        if (action == null) {
                            return;
                        }
                        TaggedLogger.getInstance().debug(PowerTags.TAG, "Received " + action);
                        switch (action) {
                            // Power removed or discharging publishes false, and power connected or
                            // charging publishes true. Any other action is logged and then
                            // ignored.
                            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                            case "android.os.action.DISCHARGING":
                                tracker.publish(Boolean.FALSE);
                                return;
                            case "android.os.action.CHARGING":
                            case "android.intent.action.ACTION_POWER_CONNECTED":
                                tracker.publish(Boolean.TRUE);
                                return;
                            default:
                                return;
                        }
                    }
                    case 1:
                        if (intent.getAction() == null) {
                            return;
                        }
                        TaggedLogger.getInstance().debug(
                                BatteryNotLowConstants.TAG,
                                "Received " + intent.getAction()
                        );
                        {
                            // The action is read again after logging; battery low publishes false
                            // and battery okay publishes true.
                            String action = intent.getAction();
                            if (action != null) {
                                switch (action) {
                                    case "android.intent.action.BATTERY_LOW":
                                        tracker.publish(Boolean.FALSE);
                                        return;
                                    case "android.intent.action.BATTERY_OKAY":
                                        tracker.publish(Boolean.TRUE);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                    default:
                        if (intent.getAction() == null) {
                            return;
                        }
                        TaggedLogger.getInstance().debug(StorageTags.TAG, "Received " + intent.getAction());
                        {
                            String action = intent.getAction();
                            if (action != null) {
                                switch (action) {
                                    // Storage low publishes false and storage OK publishes true,
                                    // following the same pattern as the battery tracker.
                                    case "android.intent.action.DEVICE_STORAGE_LOW":
                                        tracker.publish(Boolean.FALSE);
                                        return;
                                    case "android.intent.action.DEVICE_STORAGE_OK":
                                        tracker.publish(Boolean.TRUE);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                }
        }
    }
}
