package unnamed;

import java.util.Collections;
import java.util.Set;

/**
 * The shared empty, unmodifiable set.
 */
public final class EmptySets {
    private EmptySets() {
    }

    public static final Set EMPTY = Collections.emptySet();
}
