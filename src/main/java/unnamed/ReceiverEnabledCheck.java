/*
 * Answers whether a broadcast receiver component is enabled, as a two-argument function object
 * bound to PackageManagerHelper.isReceiverEnabled. An explicit enabled setting gives true and any
 * other explicit setting gives false. The default setting defers to the receiver's manifest flag,
 * which is cached per component in a map shared through PackageManagerHelper.
 */
package unnamed;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public final class ReceiverEnabledCheck
extends ReflectiveFunctionReference
implements BinaryFunction {
    public static final ReceiverEnabledCheck RECEIVER_ENABLED = new ReceiverEnabledCheck(2, PackageManagerHelper.class, "isReceiverEnabled", "isReceiverEnabled(Landroid/content/pm/PackageManager;Landroid/content/ComponentName;)Z", 1);

    public ReceiverEnabledCheck(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object apply(Object first, Object second) {
        PackageManager packageManager = (PackageManager)first;
        ComponentName componentName = (ComponentName)second;
        // Calling getClass on each argument makes a null argument throw NullPointerException
        // before any lookup.
        packageManager.getClass();
        componentName.getClass();
        String tag = PackageManagerHelper.TAG;
        int enabledSetting = packageManager.getComponentEnabledSetting(componentName);
        boolean enabled = false;
        // Setting 0 is the default state and 1 the explicitly enabled state in PackageManager.
        if (enabledSetting != 0) {
            if (enabledSetting == 1) {
                enabled = true;
            }
        } else {
            // Default state: the manifest decides, cached per component
            HashMap cache = PackageManagerHelper.cache;
            // The lock covers only the read and the write, so two threads can both query the
            // package manager for one component, and each then stores its own result.
            synchronized (cache) {
                Boolean cached = (Boolean)cache.get(componentName);
                if (cached != null) {
                    return cached;
                }
            }
            try {
                ComponentInfo componentInfo = packageManager.getReceiverInfo(componentName, 512);
                if (componentInfo != null) {
                    enabled = componentInfo.enabled;
                }
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // A receiver missing from the manifest is logged and reported as disabled, and
                // that false is cached too.
                TaggedLogger.getInstance().warnWithCause(tag, componentName.getClassName() + " could not be found in manifest", nameNotFoundException);
            }
            HashMap cacheToUpdate = PackageManagerHelper.cache;
            synchronized (cacheToUpdate) {
                cacheToUpdate.put(componentName, enabled);
            }
        }
        return enabled;
    }
}
