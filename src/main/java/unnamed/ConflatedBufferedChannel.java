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

    @Override
    protected boolean offer(Object element, Object[] taken) {
        if (super.offer(element, taken)) {
            return true;
        }
        // Full: the oldest element makes way, or the new one is dropped; either way it counts as sent.
        if (onBufferOverflow == BufferOverflow.DROP_OLDEST) {
            buffer.poll();
            buffer.add(element);
        }
        return true;
    }
}
