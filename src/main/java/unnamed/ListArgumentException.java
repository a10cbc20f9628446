/*
 * IllegalArgumentException that carries an int code and an unmodifiable list, built by passing
 * each element of the given list through CodeUtils.addNextNonNull.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ListArgumentException extends IllegalArgumentException {
    public final List items;
    public final int code;

    public ListArgumentException(int n, String string, List list) {
        super(string);
        this.code = n;
        // A new list is built here, so later changes to the caller's list do not reach items.
        ArrayList<Object> arrayList = new ArrayList<Object>(list.size());
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            CodeUtils.addNextNonNull(iterator, arrayList);
        }
        this.items = Collections.unmodifiableList(arrayList);
    }
}
