/*
 * Holds one static helper, and the private constructor keeps the class from being instantiated.
 */
package unnamed;

/**
 * Rejects an invalid argument.
 */
public final class GeoUtils {
    private GeoUtils() {
    }

    public static void illegal(String message) {
        throw new IllegalArgumentException(message);
    }
}
