/*
 * Holds an immutable snapshot of logged contacts as several sorted lists plus a map keyed by
 * activation. withItem returns a new snapshot with one record added, or null when the record is
 * refused, and never changes the receiver. insertSorted orders every list by start time and then
 * by record id.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OrderedListState {
	public static final OrderedListState EMPTY;
	public final List primaryItems;
	public final List secondaryItems;
	public final List tertiaryItems;
	public final List excludedItems;
	public final Map itemsByName;

	public OrderedListState(List primaryItems, List secondaryItems, List tertiaryItems, List excludedItems, Map itemsByName) {
		this.primaryItems = primaryItems;
		this.secondaryItems = secondaryItems;
		this.tertiaryItems = tertiaryItems;
		this.excludedItems = excludedItems;
		this.itemsByName = itemsByName;
	}

	static {
		List emptyList = Collections.EMPTY_LIST;
		EMPTY = new OrderedListState(emptyList, emptyList, emptyList, emptyList, Collections.EMPTY_MAP);
	}

	// Binary search insertion by start time, then record id; returns an unmodifiable copy
	public static List insertSorted(List list, QsoRecord2 item, boolean descending) {
		ArrayList copy = new ArrayList(list);
		int low = 0;
		int high = copy.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows an int.
			int mid = (low + high) >>> 1;
			QsoRecord2 midValue = (QsoRecord2)copy.get(mid);
			int cmp = Long.compare(item.startMillis, midValue.startMillis);
			if (cmp == 0) {
				cmp = item.recordId.compareTo(midValue.recordId);
			}
			if (descending) {
				cmp = -cmp;
			}
			// Equal keys move the search left, so a new item lands before any element that
			// compares equal. With descending the comparison is flipped: for start times
			// [30,20,10], a new 25 is inserted at index 1.
			if (cmp > 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		copy.add(low, item);
		return Collections.unmodifiableList(copy);
	}

	/**
	 * The same for a committed record read back from the store: a record logged under an
	 * activation session counts as closed, so it is grouped with that activation's contacts.
	 */
	public final OrderedListState withItem(QsoRecord2 item) {
		String activityId = item.activitySessionId;
		RadioSession2 session = new RadioSession2(item);
		session.closed = activityId != null && !activityId.isEmpty();
		return withItem(session);
	}

	public final OrderedListState withItem(RadioSession2 session) {
		boolean closed = session.closed;
		QsoRecord2 item = (QsoRecord2)session.owner;
		List currentList = this.primaryItems;
		Iterator iterator = currentList.iterator();
		// A record id that is already in the primary list marks a duplicate, and the method
		// returns null.
		while (iterator.hasNext()) {
			if (((QsoRecord2)iterator.next()).recordId.equals(item.recordId)) {
				return null;
			}
		}
		// An open session is always added. A closed one is added only if some excluded entry
		// matches the kind-2 QsoFilter built from it.
		if (!closed || !this.excludedItems.stream().noneMatch(new QsoFilter(2, item))) {
			List newAll = insertSorted(currentList, item, false);
			List newOpen = this.secondaryItems;
			// The primary list stays ascending. Open items go into the secondary list, and closed
			// ones into the tertiary list and their activation's map entry, all in descending
			// order.
			if (!closed) {
				newOpen = insertSorted(newOpen, item, true);
			}
			List newClosed = this.tertiaryItems;
			if (closed) {
				newClosed = insertSorted(newClosed, item, true);
			}
			Map currentByActivity = this.itemsByName;
			if (closed) {
				// The map is copied so that earlier snapshots sharing it stay unchanged.
				LinkedHashMap copy = new LinkedHashMap(currentByActivity);
				String activityId = item.activitySessionId;
				copy.put(activityId, insertSorted((List)currentByActivity.getOrDefault(activityId, Collections.EMPTY_LIST), item, true));
				currentByActivity = Collections.unmodifiableMap(copy);
			}
			return new OrderedListState(newAll, newOpen, newClosed, this.excludedItems, currentByActivity);
		}
		return null;
	}
}
