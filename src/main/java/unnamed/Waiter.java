package unnamed;

/**
 * A suspended sender or receiver parked in a channel cell. When the waiter is cancelled it tells
 * the segment that holds it, so the segment can mark that cell interrupted.
 */
public interface Waiter {
    void invokeOnCancellation(ListHead segment, int index);
}
