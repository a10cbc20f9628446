/*
 * Runs as an Android service whose live object is published in a static field: onCreate sets it
 * and onDestroy clears it, both under the class monitor that getInstance also holds. Each start
 * command is dispatched on the intent's action. A start action reads three extras and, when a
 * notification is present, passes them with the service to
 * ForegroundServiceStarter.startForegroundSafely. A stop action removes the notification before
 * stopping the service.
 */
package androidx.work.impl.foreground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import unnamed.ForegroundServiceStarter;

/**
 * Keeps long-running work in the foreground: a start intent carries the notification to show and
 * the foreground service type, a stop intent takes the notification down and ends the service.
 */
public class SystemForegroundService extends Service {
    public static final String TAG = "WM-SystemFgService";
    public static final String ACTION_START_FOREGROUND = "ACTION_START_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND = "ACTION_STOP_FOREGROUND";
    public static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    public static final String KEY_NOTIFICATION = "KEY_NOTIFICATION";
    public static final String KEY_FOREGROUND_SERVICE_TYPE = "KEY_FOREGROUND_SERVICE_TYPE";

    /**
     * The running service, or null before onCreate and after onDestroy; read and written only
     * while holding the class monitor.
     */
    private static SystemForegroundService instance;

    public static synchronized SystemForegroundService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (SystemForegroundService.class) {
            instance = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch, so the call just
        // returns.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START_FOREGROUND.equals(action)) {
            // Missing extras read as id 0 and type 0.
            int id = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);
            Notification notification = intent.getParcelableExtra(KEY_NOTIFICATION, Notification.class);
            int type = intent.getIntExtra(KEY_FOREGROUND_SERVICE_TYPE, 0);
            // Without a notification only a warning is logged and the service is not moved to the
            // foreground.
            if (notification == null) {
                Log.w(TAG, "Foreground start without a notification; ignoring.");
            } else {
                ForegroundServiceStarter.startForegroundSafely(this, id, notification, type);
            }
        } else if (ACTION_STOP_FOREGROUND.equals(action)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // Every action, including an unknown one, returns START_NOT_STICKY, so the system does not
        // recreate the service after killing it until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (SystemForegroundService.class) {
            // Cleared only when the field still holds this object, so an instance created later is
            // not wiped.
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }
}
