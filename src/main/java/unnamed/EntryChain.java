/*
 * Holds a chain of LinkedEntry nodes from start to end with a size count, and builds value-based
 * equals, hashCode and toString on its own iterator. Each iterator is registered in a weak map, so
 * iterators the caller drops can be collected without being removed by hand.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/** Linked list of map entries that keeps weak track of its live iterators. */
public class EntryChain implements Iterable<LinkedEntry> {

    public LinkedEntry start;

    public int size = 0;

    /**
     * Used as a weak set: the keys are live iterators, and the FALSE value carries no meaning.
     */
    public final WeakHashMap iterators = new WeakHashMap<>();

    public LinkedEntry end;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EntryChain)) {
            return false;
        }
        EntryChain other = (EntryChain) obj;
        // Chains of different sizes fail before any walk. Chains of equal size are still compared
        // entry by entry, in order.
        if (size != other.size) {
            return false;
        }
        Iterator<LinkedEntry> it1 = iterator();
        Iterator<LinkedEntry> it2 = other.iterator();
        while (it1.hasNext() && it2.hasNext()) {
            LinkedEntry entry1 = it1.next();
            LinkedEntry entry2 = it2.next();
            if (entry1 == null && entry2 != null || entry1 != null && !entry1.equals(entry2)) {
                return false;
            }
        }
        // Both iterators must run out together, so a chain that is a prefix of the other is not
        // equal.
        return !it1.hasNext() && !it2.hasNext();
    }

    @Override
    public final int hashCode() {
        // Sums the entry hashes, so two equal chains, which have equal entries in the same order,
        // give the same result.
        int hashCode = 0;
        Iterator<LinkedEntry> it = iterator();
        while (it.hasNext()) {
            hashCode += it.next().hashCode();
        }
        return hashCode;
    }

    @Override
    @NonNull
    public final Iterator<LinkedEntry> iterator() {
        // Every call registers its iterator here, including the internal calls from equals,
        // hashCode and toString.
        final Iterator<LinkedEntry> it = new EntryIterator(this.start, this.end, 0);
        iterators.put(it, Boolean.FALSE);
        return it;
    }

    @NonNull
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("[");
        final Iterator<LinkedEntry> it = iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
