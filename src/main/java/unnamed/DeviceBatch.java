/*
 * Pairs a header Candidate with a list of items, both stored as given.
 */
package unnamed;

import java.util.List;

public final class DeviceBatch {
    public final Candidate header;
    public final List items;

    public DeviceBatch(Candidate header, List items) {
        this.header = header;
        this.items = items;
    }
}
