package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/** Counts one occurrence each time it runs, such as a dropped trace line or a rejected timing. */
public final class CounterAction implements Runnable {
    public final int kind;
    public final AtomicLong counter;

    public CounterAction(int kind, AtomicLong counter) {
        this.kind = kind;
        this.counter = counter;
    }

    @Override
    public void run() {
        counter.incrementAndGet();
    }
}
