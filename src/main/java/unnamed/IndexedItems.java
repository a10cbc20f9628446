/*
 * Holds a list together with a start and an end index; no bounds are checked here.
 */
package unnamed;

import java.util.ArrayList;

public final class IndexedItems {
    public final ArrayList items;
    public final int start;
    public final int end;

    public IndexedItems(ArrayList items, int start, int end) {
        this.items = items;
        this.start = start;
        this.end = end;
    }
}
