/*
 * Wraps two typed platform calls: one reads this app's own PackageInfo with no extra flags, and
 * the other reads a Bundle entry as an ActivityResult.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public abstract class PackageCompat {
    public static PackageInfo getInstalledPackageInfo(PackageManager packageManager, Context context) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
    }

    public static Object getParcelableCompat(Bundle bundle, String key) {
        return bundle.getParcelable(key, ActivityResult.class);
    }
}
