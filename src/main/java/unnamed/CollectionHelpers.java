package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** Copy-loop steps for lists that must not hold nulls. */
public final class CollectionHelpers {
    /** Moves the next element into list; a null element throws after it was consumed. */
    public static void addNext(Iterator iterator, List list) {
        Object next = iterator.next();
        Objects.requireNonNull(next);
        list.add(next);
    }

    public static void copyNext(Iterator iterator, List list) {
        addNext(iterator, list);
    }

    public static int addAndAdvance(int index, int step, Object checked, List list, Object item) {
        Objects.requireNonNull(checked);
        list.add(item);
        return index + step;
    }

    /** The size to reserve for a copy: the collection's size, or 10 when it is not a collection. */
    public static int sizeOrDefault(Iterable values) {
        return values instanceof Collection ? ((Collection) values).size() : 10;
    }
}
