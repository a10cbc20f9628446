/*
 * Immutable pair of a history list and the index of its current entry. Construction enforces that
 * an empty list goes with index -1 and a non-empty list with an index inside it. Equality, hashing
 * and the string form use both fields.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class NavigationEventHistory {
    public final List mergedHistory;
    public final int currentIndex;

    public NavigationEventHistory(int currentIndex, List mergedHistory) {
        this.mergedHistory = mergedHistory;
        this.currentIndex = currentIndex;
        // We want either:
        // - no items => no current index
        // OR
        // - some items => current index is within the bounds of the history
        if (!mergedHistory.isEmpty() || currentIndex != -1) {
            // Reached when the list has items or the index isn't -1; only an in-range index on a
            // non-empty list returns without error.
            if (!mergedHistory.isEmpty()
                    && currentIndex >= 0 && currentIndex < mergedHistory.size()) {
                return;
            }
            // For example, three items with index 3 fail with bounds 0 to 2, and an empty list
            // with index 0 fails with an end of -1.
            String message = "Invalid 'NavigationEventHistory' state: "
                    + " 'currentIndex' must be within the bounds of 'mergedHistory'"
                    + " (or -1 if empty)."
                    + " Received: currentIndex = '" + currentIndex + "',"
                    + " bounds = '" + new IntProgression(0, mergedHistory.size() - 1, 1) + "'.";
            throw new IllegalArgumentException(message);
        }
    }

    public NavigationEventHistory() {
        // Empty history with index -1, which the check accepts.
        this(-1, Collections.EMPTY_LIST);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || NavigationEventHistory.class != other.getClass()) {
            return false;
        }
        NavigationEventHistory history = (NavigationEventHistory) other;
        return currentIndex == history.currentIndex
                && BelletoUtils.areEqual(mergedHistory, history.mergedHistory);
    }

    @Override
    public final int hashCode() {
        return mergedHistory.hashCode() + currentIndex * 31;
    }

    @Override
    public final String toString() {
        return "NavigationEventHistory(currentIndex=" + currentIndex
                + ", mergedHistory=" + mergedHistory + ")";
    }
}
