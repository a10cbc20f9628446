package unnamed;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Owns the daemon thread that drives the TX waterfall.
 */
public final class WaterfallThread implements AutoCloseable {

    public final AtomicLong timeAnchor = new AtomicLong();

    public final AtomicLong sampleCount = new AtomicLong();
    public final AtomicLong nextFrame = new AtomicLong();
    /**
     * All eight segments are allocated in the constructor before the thread starts, so no slot is
     * ever null.
     */
    public final WaterfallSegment[] segments = new WaterfallSegment[8];
    public final DeviceController source;
    public final Thread thread;
    public long frameCounter;
    public long sampleCursor;

    public volatile boolean closed;
    public volatile boolean paused;

    public WaterfallThread(DeviceController source) {
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new WaterfallSegment();
        }
        this.source = source;
        thread = new Thread(new TaskRunnable5(14, this), "BelleTo TX waterfall");
        // Daemon, so the waterfall thread does not keep the JVM alive. It starts from inside the
        // constructor.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        // The volatile flag is set before interrupt and unpark, so a woken thread sees it. close()
        // does not wait for the thread to finish.
        closed = true;
        thread.interrupt();
        LockSupport.unpark(thread);
    }
}
