package unnamed;

/**
 * The channel of the coroutine library copy that a buffered flow produces into: it holds up to
 * capacity elements (0 is a rendezvous, Integer.MAX_VALUE unlimited) and makes a sender wait when
 * the buffer is full.
 */
public class BufferedChannel {
    public final int capacity;

    public BufferedChannel(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Invalid channel capacity: " + capacity + ", should be >=0");
        }
        this.capacity = capacity;
    }
}
