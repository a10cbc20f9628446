package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackupPayload {
    public final List items;
    public final int version;

    /**
     * Items are copied into an unmodifiable list, so later changes to the caller's list do not
     * show; the elements are shared, not copied.
     */
    public BackupPayload(
            ArrayList items,
            int version) {
        ArrayList copy =
                new ArrayList(items.size());
        for (Object item : items) {
            copy.add(item);

        }
        this.items =
                Collections.unmodifiableList(
                        copy);
        this.version = version;
    }
}
