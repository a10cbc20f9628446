package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Small helpers of the copied lists and of the int-coded enums, whose values count from 1.
 */
public final class Helpers {
    private Helpers() {
    }

    public static void addNext(Iterator iterator, ArrayList list) {
        list.add(iterator.next());
    }

    /** The 0-based ordinal of a 1-based enum code; 0 is no value and is rejected. */
    public static int ordinal(int code) {
        if (code <= 0) {
            throw new IllegalArgumentException("No enum value for code " + code);
        }
        return code - 1;
    }

    public static int ordinalOf(int code) {
        return ordinal(code);
    }
}
