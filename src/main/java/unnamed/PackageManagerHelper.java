/*
 * Turns an app component on or off through the package manager, writing only when the wanted state
 * differs from the one the supplied function reports. Failures are caught and logged at debug
 * level instead of being thrown.
 */
package unnamed;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;

/** Enables or disables app components through the package manager. */
public abstract class PackageManagerHelper {
  public static final String TAG = TaggedLogger.tagFor("PackageManagerHelper");
  public static final HashMap cache = new HashMap();

  public static final void setComponentEnabled(PackageManager pm, ComponentName componentName, boolean newState, BinaryFunction getState) {
    String tag = TAG;

    try {
      // When the reported state already matches, the method writes nothing and logs nothing.
      boolean current = ((Boolean) getState.apply(pm, componentName)).booleanValue();
      if (newState != current) {
        // 1 and 2 are the enabled and disabled component states, and flag 1 is DONT_KILL_APP, so
        // the app process is not killed by the change.
        pm.setComponentEnabledSetting(componentName, newState ? 1 : 2, 1);
        TaggedLogger.getInstance().debug(tag, componentName.getClassName() + " " + (newState ? "enabled" : "disabled"));
        return;
      }
    } catch (Exception e) {
      TaggedLogger logger = TaggedLogger.getInstance();
      String message = componentName.getClassName() + " could not be " + (newState ? "enabled" : "disabled");
      // Level 3 is Log.DEBUG; above it, the exception is dropped silently.
      if (logger.level <= 3) {
        Log.d(tag, message, e);
      }
    }
  }
}
