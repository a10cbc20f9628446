package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;

/**
 * The app's file-storage bundle that the startup attach builds once: the application context, its files folder,
 * the main preferences, the dispatcher's log line and the storage I/O executor the file work runs on.
 */
public class CloudDrive {
    public final Context context;
    public final File filesDir;
    public final SharedPreferences preferences;
    public final DispatcherLog log;
    public final BoundExecutor executor;

    public CloudDrive(Context context, File filesDir, SharedPreferences preferences, DispatcherLog log, BoundExecutor executor) {
        this.context = context;
        this.filesDir = filesDir;
        this.preferences = preferences;
        this.log = log;
        this.executor = executor;
    }
}
