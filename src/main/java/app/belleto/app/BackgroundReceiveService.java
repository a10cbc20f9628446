/*
 * Runs background receive as a foreground service. onCreate registers a low-importance
 * notification channel and records success in channelCreated. Each start request then either
 * handles the stop action from the notification or promotes the service to the foreground with
 * that channel's notification. On Android R and later the foreground type is microphone, plus
 * connected-device only when a listed USB device already has permission, with a narrower retry if
 * the combined promotion fails. Failures of the wrapped platform calls are logged under one tag
 * and end in stopServiceSafely, and every return from onStartCommand is START_NOT_STICKY, so the
 * system does not recreate a killed service.
 */
package app.belleto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import unnamed.AppSupport;
import unnamed.OperatorUtils;
import unnamed.StartupHelper;
import unnamed.UsbDeviceListSupplier;

public final class BackgroundReceiveService extends Service {
    public static final int DEFAULT_STATE = 0;
    /**
     * Logs at error level, picking the overload without a throwable when failure is null; any
     * runtime or linkage error raised by logging itself is dropped, so a call here never throws
     * into the caller.
     */
    public static void logError(String message, Throwable failure) {
        try {
            if (failure == null) {
                Log.e("BelleToBackgroundRx", message);
            } else {
                Log.e("BelleToBackgroundRx", message, failure);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Warning-level counterpart of logError, with the same null handling and the same swallowing
     * of failures inside logging.
     */
    public static void logWarning(String message, Throwable failure) {
        try {
            if (failure == null) {
                Log.w("BelleToBackgroundRx", message);
            } else {
                Log.w("BelleToBackgroundRx", message, failure);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Set to true only after onCreate has registered the channel; onStartCommand refuses to go
     * foreground while it is false, since the notification is posted to that channel.
     */
    public boolean channelCreated;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            // A null manager leaves channelCreated false, so every later start request stops the
            // service at once.
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) {
                logError("Notification service is unavailable", null);
                return;
            }

            NotificationChannel channel = new NotificationChannel(
                    "belleto_background_receive",
                    getString(R.string.background_receive_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.background_receive_channel_description));
            manager.createNotificationChannel(channel);
            channelCreated = true;
        } catch (RuntimeException | LinkageError failure) {
            logError("Could not create background receive notification channel", failure);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Stop request sent by the notification's Stop action; a null intent skips this branch and
        // takes the normal start path.
        if (intent != null
                && "app.belleto.app.action.STOP_BACKGROUND_RECEIVE".equals(
                        intent.getAction())) {
            try {
                // The background_receive preference is cleared first, so the stop is recorded even
                // if removing the notification or stopping the service then fails.
                SharedPreferences preferences = getSharedPreferences(
                        "radio_io_harness",
                        MODE_PRIVATE);
                if (preferences == null) {
                    throw new IllegalArgumentException("SharedPreferences are required.");
                }
                preferences.edit()
                        .putBoolean(
                                "background_receive",
                                false
                        )
                        .apply();
            } catch (RuntimeException | LinkageError failure) {
                logError("Could not persist background receive stop preference", failure);
            }
            try {
                // STOP_FOREGROUND_REMOVE also takes down the ongoing notification; the stop sits
                // in finally so the service is stopped whether or not this call succeeds.
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (RuntimeException | LinkageError failure) {
                logError("Could not remove background receive foreground notification", failure);
            } finally {
                stopServiceSafely(startId);
            }
            return START_NOT_STICKY;
        }

        // With no channel, no notification can be shown, so the service stops instead of
        // attempting foreground promotion.
        if (!channelCreated) {
            stopServiceSafely(startId);
            return START_NOT_STICKY;
        }

        Notification notification;
        try {
            notification = buildNotification();
        } catch (RuntimeException | LinkageError failure) {
            logError("Could not build background receive notification", failure);
            stopServiceSafely(startId);
            return START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The connected-device type is only requested when a permitted USB device is present.
            boolean serviceCanConsumeUsb = false;
            // Any failure while querying USB breaks out of this block with serviceCanConsumeUsb
            // still false, so the connected-device type is left out.
            usbQuery:
            {
                UsbManager manager;
                try {
                    manager = getSystemService(UsbManager.class);
                } catch (RuntimeException | LinkageError failure) {
                    logWarning("USB service query failed for background receive", failure);
                    break usbQuery;
                }
                // A null manager is passed on as a null supplier. An empty secondary string is
                // treated as a successful load with the device list in primary; any other string
                // is logged as a warning.
                AppSupport load =
                        OperatorUtils.loadDeviceList(
                                "Background USB",
                                manager == null ? null : new UsbDeviceListSupplier(manager, 0));
                String loadError = (String) load.secondary;
                if (loadError.isEmpty()) {
                    // Stops at the first device that already has permission; a failing permission
                    // query is logged and the loop moves on to the next device.
                    for (UsbDevice device : (List<UsbDevice>) load.primary) {
                        try {
                            if (manager.hasPermission(device)) {
                                serviceCanConsumeUsb = true;
                                break;
                            }
                        } catch (RuntimeException | LinkageError failure) {
                            logWarning(
                                    "USB permission query failed for background receive",
                                    failure);
                        }
                    }
                } else {
                    logWarning(loadError, null);
                }
            }
            // With a permitted device the type is MICROPHONE | CONNECTED_DEVICE; with none, or
            // after any USB failure above, it is MICROPHONE alone.
            int foregroundServiceType =
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            | (serviceCanConsumeUsb
                                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                                    : 0);
            try {
                StartupHelper.startForegroundWithType(
                        this,
                        notification,
                        foregroundServiceType);
            } catch (RuntimeException | LinkageError failure) {
                // Only a combined type gets a second attempt, through startForegroundCompat, which
                // the log describes as microphone-only. A microphone-only failure has nothing
                // narrower to fall back to, so the service stops.
                if (foregroundServiceType
                        != ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) {
                    logWarning(
                            "Connected-device foreground promotion failed; retrying microphone-only",
                            failure);
                    try {
                        StartupHelper.startForegroundCompat(this, notification);
                    } catch (RuntimeException | LinkageError fallbackFailure) {
                        logError(
                                "Microphone-only foreground promotion also failed",
                                fallbackFailure);
                        stopServiceSafely(startId);
                        return START_NOT_STICKY;
                    }
                } else {
                    logError("Microphone foreground promotion failed", failure);
                    stopServiceSafely(startId);
                    return START_NOT_STICKY;
                }
            }
        } else {
            try {
                // Before R no foreground type is passed; 7301 is the id under which the foreground
                // notification is posted.
                startForeground(
                        7301,
                        notification);
            } catch (RuntimeException | LinkageError failure) {
                logError("Could not start background receive foreground service", failure);
                stopServiceSafely(startId);
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    public final Notification buildNotification() {
        // Falls back to a MAIN/LAUNCHER intent limited to this package when the package manager
        // returns no launch intent.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(getPackageName());
        }
        // SINGLE_TOP with CLEAR_TOP reuses a running instance of the target activity, clearing
        // those above it, rather than starting a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 0 and 1 keep the open and stop PendingIntents apart. FLAG_UPDATE_CURRENT
        // refreshes an existing one in place, and FLAG_IMMUTABLE is required for PendingIntents on
        // newer Android versions.
        PendingIntent open = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Targets this service with the action that the first branch of onStartCommand handles.
        PendingIntent stop = PendingIntent.getService(
                this,
                1,
                new Intent(this, BackgroundReceiveService.class)
                        .setAction("app.belleto.app.action.STOP_BACKGROUND_RECEIVE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel id must match the one registered in onCreate, or the notification has no
        // channel to post on.
        return new Notification.Builder(this, "belleto_background_receive")
                .setSmallIcon(R.drawable.ic_radio_transceiver)
                .setContentTitle(getString(R.string.background_receive_notification_title))
                .setContentText(getString(R.string.background_receive_notification_text))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        null,
                        getString(R.string.action_stop),
                        stop).build())
                .build();
    }

    /**
     * stopSelf(startId) stops the service only if startId is the most recent start request, so a
     * stale request cannot end a service that was started again; failures are logged, not thrown.
     */
    public final void stopServiceSafely(int startId) {
        try {
            stopSelf(startId);
        } catch (RuntimeException | LinkageError failure) {
            logError("Could not stop background receive service", failure);
        }
    }
}
