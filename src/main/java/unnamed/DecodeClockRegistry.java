package unnamed;

/**
 * The process-wide decode clock registry: the owner and supplier that answer decode-time requests,
 * and the defaults that initClock installs and a released owner falls back to. Guarded by the class lock.
 */
public class DecodeClockRegistry {
    public static Object activeOwner;
    public static Object activeSupplier;
    public static Object defaultOwner;
    public static Object defaultSupplier;

}
