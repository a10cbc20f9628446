/*
 * Pairs a number with either a list or another object. The number is copied into position,
 * delegate and count so that each reader can use its own name for it, and entries also refers to
 * the items when they form a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ItemList {
    public Object items;
    public int position;
    // The same values under the names other readers use: the number as delegate or count, the
    // items as entries when they are a list.
    public int delegate;
    public int count;
    public List entries;

    /**
     * Builds a new list from snapshot through CodeUtils.addNextNonNull and wraps it read-only.
     * items and entries then refer to the same unmodifiable wrapper, not to snapshot itself.
     */
    public ItemList(int length, List snapshot) {
        ArrayList source = new ArrayList<>(snapshot.size());
        Iterator iterator = snapshot.iterator();
        while (iterator.hasNext()) {
            CodeUtils.addNextNonNull(iterator, source);
        }
        this.items = Collections.unmodifiableList(source);
        this.position = length;
        this.delegate = length;
        this.count = length;
        this.entries = (List) this.items;
    }

    /**
     * In this form entries stays null, because the items are a record and not a list.
     */
    public ItemList(int length, QsoRecord2 data) {
        this.position = length;
        this.items = data;
        this.delegate = length;
        this.count = length;
    }

    public ItemList(int capacity, Object data) {
        this.items = data;
        this.position = capacity;
        this.delegate = capacity;
        this.count = capacity;
        // entries is set only when data is a List; for anything else, including null, it stays
        // null.
        this.entries = data instanceof List ? (List) data : null;
    }

    /**
     * All fields keep their defaults: null references and zeros.
     */
    public ItemList() {}
}
