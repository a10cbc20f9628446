/*
 * Holds the latest report state under its own monitor. setEntries replaces it with a checked,
 * unmodifiable copy, and snapshot reads all four fields together into an NwsAlertSet.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ReportBuffer {
	public int state;
	public List entries;
	public long timestamp;
	public String message;


	public final synchronized NwsAlertSet snapshot() {
		return new NwsAlertSet(state, entries, timestamp, message);
	}

	public final synchronized void setEntries(ArrayList values, long now) {
		ArrayList normalized = new ArrayList(values.size());
		int index = 0;
		while (index < values.size()) {
			Object value = values.get(index);
			// A null entry throws NullPointerException before any field changes, so a failed
			// update keeps the old state.
			Objects.requireNonNull(value);
			normalized.add(value);
			index += 1;
		}

		entries = Collections.unmodifiableList(normalized);
		// Negative times are clamped to 0. A successful update also sets state to 2 and clears the
		// message.
		timestamp = Math.max(0L, now);
		state = 2;
		message = "";
	}
}
