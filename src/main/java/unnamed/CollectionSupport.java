package unnamed;

import java.util.Iterator;
import java.util.List;

/** Copy-loop steps under the names the activation form uses. */
public final class CollectionSupport {
    public static int addAndStep(int index, int step, Object checked, List list, Object item) {
        return CollectionHelpers.addAndAdvance(index, step, checked, list, item);
    }

    public static void addNext(Iterator iterator, List list) {
        CollectionHelpers.addNext(iterator, list);
    }
}
