/*
 * Holds a name and a read-only list built from the given ArrayList, which is stepped through with
 * CodeUtils.addAndStep into a presized copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReadOnlyTextList {
    public final String name;
    public final List items;

    public ReadOnlyTextList(String name, ArrayList list) {
        this.name = name;
        ArrayList copy = new ArrayList<>(list.size());
        int size = list.size();
        Object item;
        // Each element is read into item before addAndStep runs with it.
        for (int i = 0; i < size; i = CodeUtils.addAndStep(i, 1, item, copy, item)) {
            item = list.get(i);
        }
        // The unmodifiable wrapper makes items reject writes, and copy is not exposed anywhere
        // else.
        this.items = Collections.unmodifiableList(copy);
    }

}
