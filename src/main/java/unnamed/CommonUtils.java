package unnamed;

import java.util.Set;

/** Small helpers under the names the UI code uses. */
public final class CommonUtils {
    public static boolean objectsEqual(Object first, Object second) {
        return BelletoUtils.objectsEqual(first, second);
    }

    /** Whether either call is in the set; blank calls never match. */
    public static boolean containsEither(Set<String> values, String first, String second) {
        return Clock.containsAnyMatch(values, first, second);
    }

    public static long nowMillis() {
        return Clock.nowMillis();
    }
}
