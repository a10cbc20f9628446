package unnamed;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Shared event loop on a daemon thread, used for delays when no main dispatcher serves them and
 * for work left over by finished loops. The thread is started on demand and stops after it has
 * been idle for the keep-alive time (1 s, or the kotlinx.coroutines.DefaultExecutor.keepAlive
 * property in milliseconds).
 */
public final class FallbackExecutor extends EventLoopBase implements Runnable {
    public static final String THREAD_NAME = "kotlinx.coroutines.DefaultExecutor";
    public static final FallbackExecutor INSTANCE = new FallbackExecutor();
    public static final long KEEP_ALIVE_NANOS;

    static {
        long keepAliveMillis = 1000L;
        try {
            keepAliveMillis = Long.getLong("kotlinx.coroutines.DefaultExecutor.keepAlive", 1000L);
        } catch (SecurityException e) {
            // The default applies when the property cannot be read.
        }
        KEEP_ALIVE_NANOS = TimeUnit.MILLISECONDS.toNanos(keepAliveMillis);
    }

    private volatile Thread thread;

    private FallbackExecutor() {
    }

    @Override
    public final Thread getThread() {
        Thread current = thread;
        return current != null ? current : createThreadSync();
    }

    private synchronized Thread createThreadSync() {
        Thread current = thread;
        if (current == null) {
            current = new Thread(this, THREAD_NAME);
            thread = current;
            current.setDaemon(true);
            current.start();
        }
        return current;
    }

    @Override
    public final void run() {
        long shutdownNanos = Long.MAX_VALUE;
        try {
            while (true) {
                // A stale interrupt must not cut a park short.
                Thread.interrupted();
                long parkNanos = processNextEvent();
                if (parkNanos == Long.MAX_VALUE) {
                    long now = System.nanoTime();
                    if (shutdownNanos == Long.MAX_VALUE) {
                        shutdownNanos = now + KEEP_ALIVE_NANOS;
                    }
                    long remaining = shutdownNanos - now;
                    if (remaining <= 0L) return;
                    parkNanos = Math.min(parkNanos, remaining);
                } else {
                    shutdownNanos = Long.MAX_VALUE;
                }
                if (parkNanos > 0L) {
                    LockSupport.parkNanos(this, parkNanos);
                }
            }
        } finally {
            synchronized (this) {
                thread = null;
            }
            // Work that arrived while the thread was leaving starts a new one.
            if (!isEmpty()) {
                getThread();
            }
        }
    }

    /** Dispose of the shared loop is never requested; only its idle thread ends. */
    @Override
    public final void shutdown() {
        Runnable block;
        while ((block = ready.poll()) != null) {
            block.run();
        }
    }

    @Override
    public final String toString() {
        return "DefaultExecutor";
    }
}
