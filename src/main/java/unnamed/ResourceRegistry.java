/*
 * Holds a registry's shared collections and closed flag, and a helper that closes a resource and
 * rethrows any checked failure as RuntimeException.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class ResourceRegistry {
    public final SpotSupport cache = new SpotSupport(25);
    public final LinkedHashMap owner = new LinkedHashMap();
    public final LinkedHashSet outputs = new LinkedHashSet();
    public volatile boolean closed;

    public static void closeUnchecked(AutoCloseable resource) {
        // A null resource is ignored.
        if (resource != null) {
            try {
                RadioUtil.closeResource(resource);
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }
    }
}
