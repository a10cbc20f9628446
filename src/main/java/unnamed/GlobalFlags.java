package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public class GlobalFlags {
    /**
     * Process-wide: true until the first activity start has run the one-time startup
     * initialization, which takes it with compareAndSet(true, false).
     */
    public static final AtomicBoolean pendingInit = new AtomicBoolean(true);
}
