/*
 * Reports whether the calling process is the app's main process by comparing the current process
 * name with the processName in the application's ApplicationInfo. On API 28 and later the name
 * comes from ProcessNameApi28. On older releases it is read through
 * ActivityThread.currentProcessName by reflection, and if that yields nothing, by matching this
 * process's pid against the running app processes.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public abstract class ProcessUtils {

    public static final String tag = TaggedLogger.tagFor("ProcessUtils");

    public static boolean isMainProcess(Context context, RadioOperatingController provider) {
        String processName = null;
        if (Build.VERSION.SDK_INT >= 28) {
            processName = ProcessNameApi28.getProcessName();
        } else {
            // ActivityThread is an internal API, so it is reached through reflection
            try {
                var clazz = Class.forName("android.app.ActivityThread", false, ClassLoaderAnchor.class.getClassLoader());
                var method = clazz.getDeclaredMethod("currentProcessName", (Class<?>[]) null);
                method.setAccessible(true);
                var result = (Object) method.invoke(null, (Object[]) null);
                if (result instanceof String) {
                    processName = (String) result;
                }
            } catch (final Throwable throwable) {
                // The failure is logged only when the logger level is 3 or lower, which matches
                // Log.DEBUG; either way the method goes on to the pid scan.
                if (TaggedLogger.getInstance().level <= 3) {
                    Log.d(tag, "Unable to check ActivityThread for processName", throwable);
                }
            }
            // Fall back to finding this process's pid among the running app processes
            if (processName == null) {
                final var pid = android.os.Process.myPid();
                final var am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningAppProcesses can return null, in which case the scan is skipped and
                // processName stays null.
                final var processes = am.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo p : processes) {
                        if (p.pid == pid) {
                            processName = p.processName;
                            break;
                        }
                    }
                }
            }
        }
        return BelletoUtils.objectsEqual(processName, context.getApplicationInfo().processName);
    }
}
