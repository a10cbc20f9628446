/*
 * Pairs a throwable with a handled flag stored as a volatile int (1 for handled, 0 otherwise),
 * whose field offset is looked up once at class load through UnsafeHolder.unsafe.
 */
package unnamed;

public class HandledFailure {
    public static final long handledOffset;
    public final Throwable cause;
    private volatile int _handled$volatile;

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '[' + this.cause + ']';
    }

    static {
        try {
            handledOffset = UnsafeHolder.unsafe.objectFieldOffset(HandledFailure.class.getDeclaredField("_handled$volatile"));
        } catch (Throwable th) {
            // Any lookup failure is rethrown unchecked, so the class fails to initialize instead
            // of running without an offset.
            throw sneakyThrow(th);
        }
    }

    public HandledFailure(Throwable th, boolean z) {
        this.cause = th;
        this._handled$volatile = z ? 1 : 0;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
