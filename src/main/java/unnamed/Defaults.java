/*
 * Reads the channel buffer size once at class load from a system property, with default 64 and
 * bounds 1 to 2147483646.
 */
package unnamed;

public final class Defaults {
    public static final Defaults INSTANCE = new Defaults();
    public static final int DEFAULT_BUFFER;

    static {
        long value = AdifParser.systemProp("kotlinx.coroutines.channels.defaultBuffer", 64L, 1L, 2147483646L);
        DEFAULT_BUFFER = (int) value;
    }
}
