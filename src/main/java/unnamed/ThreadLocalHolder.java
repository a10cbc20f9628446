package unnamed;

import java.util.Random;

/**
 * One Random per thread, made on the thread's first read: Random is thread-safe but contended,
 * so each thread gets its own.
 */
public final class ThreadLocalHolder extends ThreadLocal {
    @Override
    protected Object initialValue() {
        return new Random();
    }
}
