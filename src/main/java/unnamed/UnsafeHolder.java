package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The one sun.misc.Unsafe instance that the lock-free classes use for volatile field access and
 * compare-and-swap by field offset. It is read reflectively, since Unsafe.getUnsafe refuses
 * application callers.
 */
public final class UnsafeHolder {
    public static final Unsafe UNSAFE;
    /** The same instance, under the name some callers use. */
    public static final Unsafe unsafe;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
        unsafe = UNSAFE;
    }

    private UnsafeHolder() {
    }
}
