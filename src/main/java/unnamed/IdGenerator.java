package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds a shared atomic counter.
 */
public abstract class IdGenerator {
    /**
     * Starts at zero and is shared process-wide, so all updates must use its atomic methods.
     */
    public static final AtomicLong counter = new AtomicLong();
}
