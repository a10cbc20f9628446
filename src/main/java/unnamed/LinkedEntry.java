/*
 * Map entry that pairs a PairCallback key with a LimitTracker value, with prev and next links for
 * a doubly linked chain. Key and value are fixed, and setValue always throws. equals needs both
 * sides to be LinkedEntry, with equal keys and the very same value object. hashCode XORs the key
 * and value hashes, the Map.Entry formula.
 */
package unnamed;

import java.util.Map;

public final class LinkedEntry implements Map.Entry<PairCallback, LimitTracker> {
    public final PairCallback key;
    public final LimitTracker value;
    public LinkedEntry prev;
    public LinkedEntry next;

    public LinkedEntry(PairCallback key, LimitTracker value) {
        this.key = key;
        this.value = value;
    }

    public final PairCallback getKey() { return key; }
    public final LimitTracker getValue() { return value; }
    public final int hashCode() { return key.hashCode() ^ value.hashCode(); }
    public final String toString() { return key + "=" + value; }

    public final boolean equals(Object candidate) {
        if (candidate == this) return true;
        if (candidate instanceof LinkedEntry) {
            LinkedEntry entry = (LinkedEntry) candidate;
            return key.equals(entry.key) && value == entry.value;
        }
        return false;
    }

    public final LimitTracker setValue(LimitTracker value) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }
}
