package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders cache map entries for pruning, the entry to drop first sorting first. Mode 3 orders
 * status records by age, oldest first.
 */
public final class EntryOrder implements Comparator {
    public final int mode;

    public EntryOrder(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        if (mode != 3) {
            throw new IllegalStateException("Unknown entry order " + mode);
        }
        StatusRecord a = (StatusRecord) ((Map.Entry) first).getValue();
        StatusRecord b = (StatusRecord) ((Map.Entry) second).getValue();
        return Long.compare(a.timestamp, b.timestamp);
    }
}
