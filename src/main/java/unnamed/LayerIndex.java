package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One logbook map layer's areas by key: the summary and the label of each. An area is shown
 * only when it has both. The maps are copied and cannot change afterwards.
 */
public final class LayerIndex {
    public final Map<String, LayerSummary> summaries;
    public final Map<String, LayerLabel> labels;

    public LayerIndex(Map<String, LayerSummary> summaries, Map<String, LayerLabel> labels) {
        this.summaries = Collections.unmodifiableMap(new LinkedHashMap<>(summaries));
        this.labels = Collections.unmodifiableMap(new LinkedHashMap<>(labels));
    }
}
