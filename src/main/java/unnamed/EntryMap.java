/*
 * EntryChain variant that carries a mutable HashMap of entries.
 */
package unnamed;

import java.util.HashMap;

public final class EntryMap extends EntryChain {
    public final HashMap entries = new HashMap<>();
}
