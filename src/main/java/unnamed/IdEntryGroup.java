package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** IdEntry items in the order given; ElementValue.findActiveById picks the first active one with an id. */
public final class IdEntryGroup {
    public final List entries;

    public IdEntryGroup(List entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries == null ? Collections.emptyList() : entries));
    }
}
