package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Failure state of a continuation that was cancelled; without an explicit cause a
 * {@link CancellationException} naming the continuation is used.
 */
public final class CancelledContinuation extends HandledFailure {
    /**
     * Used for Unsafe access to _resumed$volatile. The field name string must match the
     * declaration below.
     */
    public static final long resumedFieldOffset;

    static {
        try {
            resumedFieldOffset = UnsafeHolder.unsafe.objectFieldOffset(
                    CancelledContinuation.class.getDeclaredField("_resumed$volatile")
            );
        } catch (Throwable t) {
            // A missing field fails class initialization, so the class cannot be used at all.
            throw sneakyThrow(t);
        }
    }

    private volatile int _resumed$volatile = 0;

    public CancelledContinuation(CompletionSource continuation, Throwable cause, boolean handled) {
        // Without a cause, a CancellationException naming the continuation is used instead.
        super(cause != null ? cause : new CancellationException("Continuation " + continuation + " was cancelled normally"), handled);
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
