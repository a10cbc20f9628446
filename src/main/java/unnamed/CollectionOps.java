package unnamed;

import java.util.Iterator;
import java.util.List;

/** Copy-loop steps under the names the snapshot and batch code use. */
public final class CollectionOps {
    public static void copyNext(Iterator iterator, List list) {
        CollectionHelpers.addNext(iterator, list);
    }

    /** The batch held an element it cannot take; the caller stops here. */
    public static void rejectElement(Object element) {
        throw new IllegalStateException("Unexpected element: " + element);
    }
}
