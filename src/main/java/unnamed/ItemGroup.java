/*
 * Holds an int code, a label and a read-only list of items copied from a source list through
 * CodeUtils.addNextNonNull. Later changes to the source list do not reach the stored list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ItemGroup {
    public final int code;
    public final List items;
    public final String label;

    public ItemGroup(int code, String label, List items) {
        this.code = code;
        this.label = label;
        // Sized to the source list, so the source must be non-null because size() is called on it.
        ArrayList arrayList = new ArrayList(items.size());
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            CodeUtils.addNextNonNull(iterator, arrayList);
        }
        this.items = Collections.unmodifiableList(arrayList);
    }

    public ItemGroup(int code, String label) {
        // The item-less form goes through the same copying path with an empty source.
        this(code, label, Collections.EMPTY_LIST);
    }
}
