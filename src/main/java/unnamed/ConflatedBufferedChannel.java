package unnamed;

/**
 * A buffered channel that never makes a sender wait: when its buffer is full it drops the oldest
 * element (DROP_OLDEST) or the new one (DROP_LATEST).
 */
public class ConflatedBufferedChannel extends BufferedChannel {
    public final BufferOverflow onBufferOverflow;

    public ConflatedBufferedChannel(int capacity, BufferOverflow onBufferOverflow) {
        super(capacity);
        if (onBufferOverflow == BufferOverflow.SUSPEND) {
            throw new IllegalArgumentException("This implementation does not support suspension for senders, use BufferedChannel instead");
        }
        if (capacity < 1) {
            throw new IllegalArgumentException("Buffered channel capacity must be at least 1, but " + capacity + " was specified");
        }
        this.onBufferOverflow = onBufferOverflow;
    }
}
