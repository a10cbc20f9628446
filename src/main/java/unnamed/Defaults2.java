/*
 * Holds the constant INITIAL_VALUE, which the static block sets to zero.
 */
package unnamed;

import java.util.HashMap;

public abstract class Defaults2 {
    public static final int INITIAL_VALUE;

    static {
        INITIAL_VALUE = 0;
        new HashMap<>();
        new HashMap<>();
    }
}
