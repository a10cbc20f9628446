/*
 * Holds a not-modified flag, a read-only snapshot of entries and two trimmed strings. The kind
 * value picks the case rule for the strings: 1 upper-cases, 2 lower-cases and any other value only
 * trims, each using Locale.US. A null list becomes an empty list and null strings become empty
 * strings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class ImmutableSearchQuery {
    /** True when the server answered 304 Not Modified; entries is then empty. */
    public final boolean notModified;
    public final List entries;
    public final String etag;
    public final String lastModified;

    /**
     * Arguments map to fields: enabled to notModified, values to entries, name to etag and detail
     * to lastModified.
     */
    public ImmutableSearchQuery(boolean enabled, List values, String name, String detail,
                                int kind) {
        switch (kind) {
            case 1: {
                this.notModified = enabled;
                List copy;
                if (values == null) {
                    // A null list becomes the shared immutable empty list.
                    copy = Collections.EMPTY_LIST;
                } else {
                    // Copying into a new list before wrapping means later changes to the caller's
                    // list do not show here, and the wrapper blocks changes through entries.
                    ArrayList items = new ArrayList(values.size());
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        items.add(iterator.next());
                    }
                    copy = Collections.unmodifiableList(items);
                }
                this.entries = copy;
                // Locale.US keeps case mapping the same on every device locale; for example, an
                // input of "  ab1 " is stored as "AB1".
                this.etag = name == null ? "" : name.trim().toUpperCase(Locale.US);
                this.lastModified = detail == null ? "" : detail.trim().toUpperCase(Locale.US);
                return;
            }
            case 2: {
                this.notModified = enabled;
                List copy;
                if (values == null) {
                    copy = Collections.EMPTY_LIST;
                } else {
                    ArrayList items = new ArrayList(values.size());
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        items.add(iterator.next());
                    }
                    copy = Collections.unmodifiableList(items);
                }
                this.entries = copy;
                // Same copy and null rules as kind 1, but lower-cased; for example, " Ab1 "
                // becomes "ab1".
                this.etag = name == null ? "" : name.trim().toLowerCase(Locale.US);
                this.lastModified = detail == null ? "" : detail.trim().toLowerCase(Locale.US);
                return;
            }
            default: {
                this.notModified = enabled;
                List copy;
                if (values == null) {
                    copy = Collections.EMPTY_LIST;
                } else {
                    ArrayList items = new ArrayList(values.size());
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        items.add(iterator.next());
                    }
                    copy = Collections.unmodifiableList(items);
                }
                this.entries = copy;
                // Any other kind only trims and keeps the original case.
                this.etag = name == null ? "" : name.trim();
                this.lastModified = detail == null ? "" : detail.trim();
                return;
            }
        }
    }
}
