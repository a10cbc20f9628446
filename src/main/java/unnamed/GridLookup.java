package unnamed;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The logbook map's grid squares by their four-character key, in the order they were added. */
public final class GridLookup {
    public final Map<String, GridSummary> entries = new LinkedHashMap<>();

    public final void add(GridSummary summary) {
        if (summary == null || summary.grid == null) return;
        String key = summary.grid.trim().toUpperCase(Locale.US);
        if (key.length() > 4) key = key.substring(0, 4);
        entries.put(key, summary);
    }

    public final GridSummary get(String key) {
        return key == null ? null : entries.get(key.trim().toUpperCase(Locale.US));
    }
}
