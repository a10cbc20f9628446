/*
 * Thread factory whose AtomicInteger counter gives concurrent newThread calls distinct numbers.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads "belleto-<poolName>-N", with N counting from 1 per factory. Priority 5 equals
 * Thread.NORM_PRIORITY.
 */
public final class NamedThreadFactory2 implements ThreadFactory {
    public final String poolName;
    public final AtomicInteger threadCounter;

    public NamedThreadFactory2(String poolName) {
        this.poolName = poolName;
        this.threadCounter = new AtomicInteger();
    }

    @Override
    public final Thread newThread(Runnable command) {
        // The thread is returned unstarted, and like any new Thread it takes its daemon status
        // from the thread calling newThread.
        Thread thread = new Thread(command, "belleto-" + this.poolName + "-" + this.threadCounter.incrementAndGet());
        thread.setPriority(5);
        return thread;
    }
}
