package unnamed;

import java.util.Iterator;

/**
 * A lazily produced series of values, read through its iterator.
 */
public interface Sequence {
    Iterator iterator();
}
