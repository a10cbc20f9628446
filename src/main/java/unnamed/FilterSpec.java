/*
 * Immutable filter definition: the constructor replaces a null mode, title or subtitle with
 * defaults, passes lists and sets through ClubLogClient's unmodifiable helpers, and rebuilds
 * groups and extras as unmodifiable maps that iterate in input order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FilterSpec {
    public final String title;
    public final String subtitle;
    public final Set modes;
    public final Set regions;
    public final Set tags;
    public final Map groups;
    public final Set groupKeys;
    public final Band range;
    public final FtMode filter;
    public final String label;
    public final List callsigns;
    public final List bands;
    public final TrafficFilter mode;
    public final Map extras;
    public final long createdAt;
    public final boolean active;

    public FilterSpec(
            ArrayList callsigns,
            ArrayList bands,
            TrafficFilter mode,
            String title,
            String subtitle,
            LinkedHashSet modes,
            String label,
            LinkedHashMap extras,
            long createdAt,
            Set regions,
            Set tags,
            Band range,
            FtMode filter,
            LinkedHashMap groups,
            boolean active) {
        this.callsigns = ClubLogClient.unmodifiableList(callsigns);
        this.bands = ClubLogClient.unmodifiableList(bands);
        // A null mode falls back to TrafficFilter.ALL, and null text below falls back to the empty
        // string.
        this.mode = mode == null ? TrafficFilter.ALL : mode;
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.modes = ClubLogClient.unmodifiableSet(modes);
        this.regions = ClubLogClient.unmodifiableSet(regions);
        this.tags = ClubLogClient.unmodifiableSet(tags);
        Map normalizedGroups;
        // groups must not be null; an empty one becomes the shared empty map instead of a new
        // copy.
        if (groups.isEmpty()) {
            normalizedGroups = Collections.emptyMap();
        } else {
            Map normalized = new LinkedHashMap();
            // Each group's list passes through the same unmodifiable helper as callsigns and
            // bands.
            for (Map.Entry e : (Set<Map.Entry>) groups.entrySet()) {
                normalized.put(
                    e.getKey(),
                    ClubLogClient.unmodifiableList((List) e.getValue()));
            }
            normalizedGroups = Collections.unmodifiableMap(normalized);
        }
        this.groups = normalizedGroups;
        // A key view of the unmodifiable groups map, so it cannot be altered and never drifts from
        // groups.
        this.groupKeys = this.groups.keySet();
        // range, filter and label are kept as passed, with no null check.
        this.range = range;
        this.filter = filter;
        this.label = label;
        // extras is copied before wrapping, so later changes to the caller's map are not seen; a
        // null extras throws NullPointerException.
        this.extras = Collections.unmodifiableMap(new LinkedHashMap(extras));
        this.createdAt = createdAt;
        this.active = active;
    }
}
