package unnamed;

import android.app.Notification;
import android.os.Trace;
import android.view.WindowInsets;

import app.belleto.app.BackgroundReceiveService;

public abstract class StartupHelper {
    private static final String STARTUP_ASYNC_TAG = "belleto-startup-ui-ready";
    /**
     * Begin and end must use the same tag and cookie, or the trace cannot pair the async section.
     */
    private static final int STARTUP_COOKIE = 1129399892;

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void beginStartupTrace() {
        Trace.beginAsyncSection(STARTUP_ASYNC_TAG, STARTUP_COOKIE);
    }

    public static void startForegroundCompat(BackgroundReceiveService service, Notification notification) {
        // Both start methods use notification id 7301, so calling either one again updates the
        // same foreground notification.
        service.startForeground(7301, notification, 128);
    }

    public static void startForegroundWithType(BackgroundReceiveService service, Notification notification, int serviceType) {
        service.startForeground(7301, notification, serviceType);
    }

    public static void endStartupTrace() {
        Trace.endAsyncSection(STARTUP_ASYNC_TAG, STARTUP_COOKIE);
    }

    /**
     * The one-time step once the first screen is fully drawn (API 29 and above, as the trace
     * began): it closes the startup trace section that onCreate opened.
     */
    public static void initialize() {
        endStartupTrace();
    }
}
