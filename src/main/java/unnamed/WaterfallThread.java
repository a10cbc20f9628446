package unnamed;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Owns the daemon thread that drives the TX waterfall.
 */
public final class WaterfallThread implements AutoCloseable {

    /** Blocks published by the producer; it sets this with lazySet after filling a segment. */
    public final AtomicLong published = new AtomicLong();

    /** Blocks the consumer has finished; the producer compares it with writeIndex. */
    public final AtomicLong readIndex = new AtomicLong();
    public final AtomicLong nextFrame = new AtomicLong();
    /** Blocks refused because the ring was full. */
    public final AtomicLong dropped = new AtomicLong();
    /**
     * All eight segments are allocated in the constructor before the thread starts, so no slot is
     * ever null.
     */
    public final WaterfallSegment[] segments = new WaterfallSegment[8];
    public final DeviceController source;
    public final Thread consumer;
    public long frameCounter;
    public long sampleCursor;
    /** Producer side only: the next block number it will publish. */
    public long writeIndex;
    /** Producer side only: set after a gap, carried by the next published block. */
    public boolean discontinuity;

    public volatile boolean stopped;
    public volatile boolean paused;

    public WaterfallThread(DeviceController source) {
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new WaterfallSegment();
        }
        this.source = source;
        consumer = new Thread(new TaskRunnable5(14, this), "BelleTo TX waterfall");
        // Daemon, so the waterfall thread does not keep the JVM alive. It starts from inside the
        // constructor.
        consumer.setDaemon(true);
        consumer.start();
    }

    @Override
    public void close() {
        // The volatile flag is set before interrupt and unpark, so a woken thread sees it. close()
        // does not wait for the thread to finish.
        stopped = true;
        consumer.interrupt();
        LockSupport.unpark(consumer);
    }
}
