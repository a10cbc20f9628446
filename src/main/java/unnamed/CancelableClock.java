/*
 * Holds a swappable clock, an atomic CacheKey state and a swappable cancel action, starting with
 * the given clock, a fixed initial key and a no-op action.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

public final class CancelableClock {

    public volatile LongSupplier clock;

    public CancelableClock(final ClockSupplier delegate) {
        this.clock = delegate;
        this.state = new AtomicReference<>(new CacheKey(0L, -1L, DecodeAction.CONTEXT, false));
        this.cancelAction = new NoOpRunnable();
    }


    public final AtomicReference<CacheKey> state;

    public volatile Runnable cancelAction;
}
