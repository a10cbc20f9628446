/*
 * Static-only helper, never instantiated, where null equals only null.
 */
package unnamed;

/**
 * Null-safe equality.
 */
public final class Equality {
    private Equality() {
    }

    public static boolean objectsEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
