package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ImmutableSearchQuery {
    public final boolean enabled;
    public final List values;
    public final String primary;
    public final String secondary;

    /**
     * Kind 1 upper-cases name and detail, kind 2 lower-cases them, and any other kind only trims
     * them. The default branch turns null into an empty string.
     */
    public ImmutableSearchQuery(boolean enabled, List values, String name, String detail,
                                int kind) {
        switch (kind) {
            case 1: {
                this.enabled = enabled;
                List copy;
                // A null values list becomes the shared empty list. Otherwise the items are read
                // into a new list that is wrapped as unmodifiable.
                if (values == null) {
                    copy = Collections.EMPTY_LIST;
                } else {
                    // Pre-sized to the source list's size.
                    ArrayList items = new ArrayList(values.size());
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        ListSupport.addNext(iterator, items);
                    }
                    copy = Collections.unmodifiableList(items);
                }
                this.values = copy;
                this.primary = ReferenceListReader.normalizeUpper(name);
                this.secondary = ReferenceListReader.normalizeUpper(detail);
                return;
            }
            case 2: {
                this.enabled = enabled;
                List copy;
                if (values == null) {
                    copy = Collections.EMPTY_LIST;
                } else {
                    ArrayList items = new ArrayList(values.size());
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        ListSupport.addNext(iterator, items);
                    }
                    copy = Collections.unmodifiableList(items);
                }
                this.values = copy;
                this.primary = ReferenceListReader.normalizeLower(name);
                this.secondary = ReferenceListReader.normalizeLower(detail);
                return;
            }
            default: {
                this.enabled = enabled;
                List copy;
                if (values == null) {
                    copy = Collections.EMPTY_LIST;
                } else {
                    ArrayList items = new ArrayList(values.size());
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        ListSupport.addNext(iterator, items);
                    }
                    copy = Collections.unmodifiableList(items);
                }
                this.values = copy;
                this.primary = name == null ? "" : name.trim();
                this.secondary = detail == null ? "" : detail.trim();
                return;
            }
        }
    }
}
