/*
 * Builds, from the application context, a component name that points at WorkManager's
 * SystemJobService, and keeps a log tag for this converter.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.impl.background.systemjob.SystemJobService;

public final class SystemJobInfoConverter {
    public static final String b = TaggedLogger.tagFor("SystemJobInfoConverter");
    public final ComponentName a;

    public SystemJobInfoConverter(Context context, SpotSupport frame) {
        Context applicationContext = context.getApplicationContext();
        a = new ComponentName(applicationContext, SystemJobService.class);
    }
}
