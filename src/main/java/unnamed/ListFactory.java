package unnamed;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * One function object per kind. Kinds 13 to 18 build the fresh list that computeIfAbsent stores
 * under a new key; kinds 10 and 12 pick the sort key of an entry. An entry of the wrong type throws
 * ClassCastException.
 */
public final class ListFactory implements Function {
    public final int kind;

    public ListFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object entry) {
        switch (kind) {
            // Parks compare by reference, which is unique within one catalog.
            case 10: return ((ParkEntry) entry).reference;
            // Tasks run in the order of their range, the most urgent first.
            case 12: return ((Timestamped) entry).getRange();
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // The key is ignored: every absent key gets its own empty list.
                return new ArrayList();
            default:
                throw new IllegalArgumentException("No list function of kind " + kind);
        }
    }
}
