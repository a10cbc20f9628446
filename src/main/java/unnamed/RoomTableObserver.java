package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Watches database tables for changes: the invalidation tracker calls applyFlags with the names
 * of the watched tables that changed since the last notification.
 */
public abstract class RoomTableObserver {
    /** The first table given, then the rest in the order given. */
    public final String[] tables;

    public RoomTableObserver(String firstTable, String... rest) {
        ArrayList<String> names = new ArrayList<>(1 + rest.length);
        names.add(firstTable);
        Collections.addAll(names, rest);
        tables = names.toArray(new String[names.size()]);
    }

    public abstract void applyFlags(Set changedTables);
}
