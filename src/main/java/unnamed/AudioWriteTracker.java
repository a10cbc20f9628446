package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks whether a transmission's audio has reached the output. state moves from NEW to WRITTEN
 * once, on the first non-empty write; the writer that wins that change calls markWritten.
 */
public final class AudioWriteTracker {
    public final AtomicReference state = new AtomicReference<>(AudioState.NEW);
    /** System.nanoTime() of the first write, or 0 while none has happened. */
    public volatile long writtenAtNanos;

    public void markWritten() {
        writtenAtNanos = System.nanoTime();
    }
}
