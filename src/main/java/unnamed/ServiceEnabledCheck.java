/*
 * Function object that answers whether a service component is enabled, given a PackageManager and
 * a ComponentName. An explicit setting is read directly; in the default state the manifest is
 * consulted and the answer is kept in the shared PackageManagerHelper cache.
 */
package unnamed;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public final class ServiceEnabledCheck extends ReflectiveFunctionReference implements BinaryFunction {
    public static final ServiceEnabledCheck IS_SERVICE_ENABLED = new ServiceEnabledCheck(2, PackageManagerHelper.class, "isServiceEnabled", "isServiceEnabled(Landroid/content/pm/PackageManager;Landroid/content/ComponentName;)Z", 1);

    @Override
    public final Object apply(Object first, Object second) {
        PackageManager manager = (PackageManager) first;
        ComponentName component = (ComponentName) second;
        int enabledFlag = manager.getComponentEnabledSetting(component);
        boolean rv = false;
        if (enabledFlag == 0) {
            // Default state: answer from the manifest and cache the result per component.
            HashMap map = PackageManagerHelper.cache;
            synchronized (map) {
                // Only default-state answers are cached, so explicit settings are read fresh on
                // every call.
                Boolean cached = (Boolean) map.get(component);
                if (cached != null) {
                    return cached;
                }
            }
            // The cache lock is not held during the lookup, so concurrent callers can both query
            // and both store.
            try {
                ComponentInfo info = manager.getServiceInfo(component, 512);
                rv = info != null ? info.enabled : false;
            } catch (PackageManager.NameNotFoundException e) {
                TaggedLogger.getInstance().errorWithCause(PackageManagerHelper.TAG, component.getClassName() + " could not be found in manifest", e);
                // A missing component is cached as false, so the error is logged once per
                // component while that entry stays cached.
                rv = false;
            }
            HashMap map2 = PackageManagerHelper.cache;
            synchronized (map2) {
                map2.put(component, rv);
            }
        } else {
            // Any explicit setting other than 1 counts as not enabled.
            rv = enabledFlag == 1;
        }
        return rv;
    }

    public ServiceEnabledCheck(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
