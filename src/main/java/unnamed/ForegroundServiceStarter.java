/*
 * Puts a SystemForegroundService into the foreground with a notification and a foreground service
 * type, in two ways. startForeground lets any failure propagate to the caller.
 * startForegroundSafely catches ForegroundServiceStartNotAllowedException and SecurityException,
 * logs a warning under the service's TAG, and returns without the service in the foreground.
 */
package unnamed;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;

import androidx.work.impl.foreground.SystemForegroundService;

public abstract class ForegroundServiceStarter {
    public static void startForeground(SystemForegroundService service, int notificationId, Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }

    /**
     * Both caught failures get the same warning, so the log does not say which of the two
     * occurred.
     */
    public static void startForegroundSafely(SystemForegroundService service, int notificationId, Notification notification, int foregroundServiceType) {
        try {
            service.startForeground(notificationId, notification, foregroundServiceType);
            return;
        } catch (ForegroundServiceStartNotAllowedException e) {
            TaggedLogger.getInstance().warnWithCause(SystemForegroundService.TAG, "Unable to start foreground service", e);
            return;
        } catch (SecurityException e2) {
            TaggedLogger.getInstance().warnWithCause(SystemForegroundService.TAG, "Unable to start foreground service", e2);
            return;
        }
    }
}
