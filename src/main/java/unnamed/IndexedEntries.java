/*
 * Value object that pairs an int index with a list, and builds equality, hashing and a labelled
 * text form from both fields.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

public final class IndexedEntries extends BaseRecord {
	public final int index;
	public final List entries;

	public IndexedEntries(int index, List list) {
		this.index = index;
		this.entries = list;
	}

	@Override
	public final boolean equals(Object object) {
		if (object instanceof IndexedEntries) {
			IndexedEntries other = (IndexedEntries) object;
			// The lists compare with Objects.equals, so two distinct lists with equal contents
			// match, and so do two null lists.
			return this.index == other.index && Objects.equals(this.entries, other.entries);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// For example, index 2 with null entries hashes to 0 + 2 * 31 = 62; both fields feed in,
		// so equal objects hash alike.
		return Objects.hashCode(this.entries) + (Integer.hashCode(this.index) * 31);
	}

	@Override
	public final String toString() {
		Integer boxedIndex = this.index;
		List list = this.entries;
        final Object[] values = new Object[]{boxedIndex, list};
        final String[] names;
        // Splitting "a;b" gives two labels in the same order as values, so the output looks like
        // IndexedEntries[a=2, b=[x, y]].
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder(IndexedEntries.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
	}
}
