package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GlobalFlags {
    /**
     * Process-wide flag shared by all callers; it starts false.
     */
    public static final AtomicBoolean flag = new AtomicBoolean();
}
