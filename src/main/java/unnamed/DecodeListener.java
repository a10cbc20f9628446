package unnamed;

/**
 * Told when the decode queue drops a window: code 1 for a new window rejected because the queue
 * was full of more important work, code 2 for a queued window evicted by a more important one.
 */
public interface DecodeListener {
    void onDropped(DecodeJob job, int code);
}
