package unnamed;

/**
 * Reads Build.VERSION.SDK_INT reflectively; null when it is unavailable or not positive.
 */
public abstract class AndroidVersion {
    /**
     * Evaluated once at class initialization. Off Android the class lookup fails and the value is
     * null.
     */
    public static final Integer sdkInt = sdkInt();
    private static Integer sdkInt() {
        Integer value = null;
        try {
            Object found = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            value = found instanceof Integer ? (Integer) found : null;
        } catch (Throwable absent) { value = null; }
        return value == null || value <= 0 ? null : value;
    }
}
