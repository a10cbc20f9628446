package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class IterableUtil
        extends RadioModelBase {
    /**
     * Iterates once. An empty input returns the shared empty list and a single element
     * goes through listOf, so callers must not assume the result is a mutable ArrayList.
     */
    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return java.util.Collections.emptyList();
        }
        Object single = iterator.next();
        if (!iterator.hasNext()) {
            return AlignmentWindow.listOf(single);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(single);
        do {
            arrayList.add(iterator.next());
        } while (iterator.hasNext());
        return arrayList;
    }
}
