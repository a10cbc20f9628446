/*
 * Holds the system NotificationManager, looked up through the main activity.
 */
package unnamed;

import android.app.NotificationManager;

import app.belleto.app.MainActivity;

import java.util.HashSet;

public final class NotificationHelper {
    public final NotificationManager notificationManager;

    static {
        new HashSet<>();
    }

    public NotificationHelper(MainActivity mainActivity) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) mainActivity.getSystemService("notification");
    }
}
