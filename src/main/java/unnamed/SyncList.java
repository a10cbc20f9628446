package unnamed;

import java.util.ArrayList;

/**
 * A list that callers lock on itself while they read or change items.
 */
public final class SyncList {
    public final ArrayList items = new ArrayList();
}
