/*
 * Builds two read-only lists by feeding each input through CodeUtils.addNextNonNull into a fresh
 * list sized to the input, and keeps the provider as given.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class TileState {
    public final List primary;
    public final List secondary;

    public final MapProvider provider;

    public TileState(List command, List jvmTarget, MapProvider payload) {
        ArrayList externs = new ArrayList(command.size());
        Iterator iterator = command.iterator();
        while (iterator.hasNext()) {
            // Each call must take one element from the iterator, or this loop would not end.
            CodeUtils.addNextNonNull(iterator, externs);
        }
        this.primary = Collections.unmodifiableList(externs);
        ArrayList plugins = new ArrayList(jvmTarget.size());
        Iterator iterator2 = jvmTarget.iterator();
        while (iterator2.hasNext()) {
            CodeUtils.addNextNonNull(iterator2, plugins);
        }
        this.secondary = Collections.unmodifiableList(plugins);
        this.provider = payload;
    }
}
