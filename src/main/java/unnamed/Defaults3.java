package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * The shared empty, unmodifiable map, under both names it is read by.
 */
public final class Defaults3 {
    private Defaults3() {
    }

    public static final Map emptyMap = Collections.emptyMap();
    public static final Map empty = emptyMap;
}
