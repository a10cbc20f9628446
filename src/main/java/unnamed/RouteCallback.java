/*
 * Holds one Boolean work constraint for the tracker. readSystemState takes its first value from
 * the matching sticky system broadcast. startTracking registers the receiver for intentFilter's
 * two actions, and each later broadcast is mapped to true or false through onBroadcast and
 * setState. stopTracking unregisters that same receiver, so it has to follow a startTracking.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.util.concurrent.Executor;

/**
 * A work constraint source fed by system broadcasts; kind picks which: 0 the device is charging,
 * 1 the battery is not low, 2 storage is not low. Its state is a Boolean. Listeners hear changes
 * on the work manager's main-thread executor (the owner's fifth slot).
 */
public final class RouteCallback extends ConstraintTracker {
    // Below this charge fraction the battery counts as low when no broadcast has said otherwise.
    public static final float BATTERY_LOW_THRESHOLD = 0.15f;

    /**
     * Only 0 and 1 are tested explicitly; every other value takes the default branches and tracks
     * storage.
     */
    public final int kind;
    public final BroadcastReceiver receiver;

    public RouteCallback(Context context, RadioOperatingController owner, int kind) {
        super(context, (Executor) owner.fifth);
        this.kind = kind;
        // A null intent is dropped here, so onBroadcast always gets a non-null one.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    onBroadcast(intent);
                }
            }
        };
    }

    /**
     * Builds a new filter on each call with exactly the two opposing actions for kind. API 23 and
     * later use the BatteryManager charging actions; older releases fall back to power connected
     * and disconnected.
     */
    public IntentFilter intentFilter() {
        IntentFilter filter = new IntentFilter();
        switch (kind) {
            case 0:
                if (Build.VERSION.SDK_INT >= 23) {
                    filter.addAction(BatteryManager.ACTION_CHARGING);
                    filter.addAction(BatteryManager.ACTION_DISCHARGING);
                } else {
                    filter.addAction(Intent.ACTION_POWER_CONNECTED);
                    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                }
                break;
            case 1:
                filter.addAction(Intent.ACTION_BATTERY_OKAY);
                filter.addAction(Intent.ACTION_BATTERY_LOW);
                break;
            default:
                filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
                filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
                break;
        }
        return filter;
    }

    @Override
    public Object readSystemState() {
        switch (kind) {
            case 0: {
                // Registering a null receiver registers nothing and returns the current sticky
                // ACTION_BATTERY_CHANGED intent.
                Intent battery = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery == null) {
                    TaggedLogger.get().error(tag, "getInitialState - null intent received");
                    // Without a battery intent the constraint reads as unmet.
                    return Boolean.FALSE;
                }
                return isCharging(battery);
            }
            case 1: {
                Intent battery = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery == null) {
                    TaggedLogger.get().error(tag, "getInitialState - null intent received");
                    return Boolean.FALSE;
                }
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level 14 on scale 100 gives 0.14, which is not above 0.15, so the result is
                // false. Level 50 gives 0.5, which is true.
                float fraction = level / (float) scale;
                // An unknown battery status counts as not low, whatever the level.
                return status == BatteryManager.BATTERY_STATUS_UNKNOWN || fraction > BATTERY_LOW_THRESHOLD;
            }
            default: {
                // The last storage broadcast is sticky; without one, storage counts as not low.
                Intent storage = appContext.registerReceiver(null, intentFilter());
                if (storage == null || storage.getAction() == null) {
                    return Boolean.TRUE;
                }
                // Any sticky action other than storage OK counts as low.
                return Intent.ACTION_DEVICE_STORAGE_OK.equals(storage.getAction());
            }
        }
    }

    /**
     * On API 23 and later, both charging and full count as charging. Earlier releases count any
     * nonzero plugged source.
     */
    public static boolean isCharging(Intent battery) {
        if (Build.VERSION.SDK_INT >= 23) {
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Actions not listed leave the state unchanged. One switch can serve all kinds because each
     * filter delivers only its own kind's pair.
     */
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        TaggedLogger.get().debug(tag, "Received " + action);
        switch (action) {
            case BatteryManager.ACTION_CHARGING:
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_BATTERY_OKAY:
            case Intent.ACTION_DEVICE_STORAGE_OK:
                setState(Boolean.TRUE);
                return;
            case BatteryManager.ACTION_DISCHARGING:
            case Intent.ACTION_POWER_DISCONNECTED:
            case Intent.ACTION_BATTERY_LOW:
            case Intent.ACTION_DEVICE_STORAGE_LOW:
                setState(Boolean.FALSE);
                return;
        }
    }

    @Override
    public void startTracking() {
        TaggedLogger.get().debug(tag, getClass().getSimpleName() + ": registering receiver");
        appContext.registerReceiver(receiver, intentFilter());
    }

    @Override
    public void stopTracking() {
        TaggedLogger.get().debug(tag, getClass().getSimpleName() + ": unregistering receiver");
        // Android throws if this receiver was never registered, so stopTracking must follow
        // startTracking.
        appContext.unregisterReceiver(receiver);
    }
}
