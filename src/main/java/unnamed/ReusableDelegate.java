package unnamed;

/**
 * The base of a continuation that a cancellable wrapper may reuse: its volatile state slot holds
 * null (free), REUSABLE_CLAIMED (a wrapper has claimed it) or the cancellation cause postponed
 * until the claimed wrapper is resumed. Lock-free callers swap the slot through STATE_OFFSET.
 */
public abstract class ReusableDelegate implements Dispatcher {
    /** Marks the slot as taken by a cancellable wrapper that has not resumed yet. */
    public static final Object REUSABLE_CLAIMED = new Object() {
        @Override
        public String toString() {
            return "REUSABLE_CLAIMED";
        }
    };
    /** Offset of reusableState, for UnsafeHolder.UNSAFE's volatile reads and compare-and-swap. */
    public static final long STATE_OFFSET;

    public volatile Object reusableState;

    static {
        try {
            STATE_OFFSET = UnsafeHolder.UNSAFE.objectFieldOffset(
                    ReusableDelegate.class.getDeclaredField("reusableState"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
