/*
 * Terminal handler node that passes a cancellation cause to its downstream callback at most once,
 * using a flag swapped atomically through Unsafe.
 */
package unnamed;

public final class SingleShotHandler extends HandlerNode {
    public static final long invokedOffset;
    public final SetFilterCallback downstream;

    private volatile int _invoked$volatile;

    static {
        try {
            invokedOffset = UnsafeHolder.unsafe.objectFieldOffset(
                    SingleShotHandler.class.getDeclaredField("_invoked$volatile"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SingleShotHandler(SetFilterCallback downstream) {
        this.downstream = downstream;
        this._invoked$volatile = 0;
    }

    @Override
    public final boolean isTerminal() {
        return true;
    }

    /**
     * The swap is atomic, so concurrent calls still reach the callback once, and the flag never
     * returns to 0.
     */
    @Override
    public final void handleCancellation(Throwable cause) {
        // Only the first call flips the flag and reaches the callback.
        if (UnsafeHolder.unsafe.compareAndSwapInt(this, invokedOffset, 0, 1)) {
            downstream.execute(cause);
        }
    }

    /**
     * The erased cast throws a checked Throwable without declaring it; the return type only lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
