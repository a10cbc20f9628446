/*
 * Holds one value in an AtomicReference, null until set, so it can be written and read atomically.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class ResultHolder2 {
    public final AtomicReference value = new AtomicReference(null);
}
