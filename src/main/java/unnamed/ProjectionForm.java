package unnamed;

import java.util.LinkedHashMap;

/**
 * A form whose fields are filled from projection events (AppSupport.postProjection, applied on
 * the UI thread by PairTask kind 16): each event sets one field to its value and names the QSO
 * record it came from. Later events for a field replace earlier ones.
 */
public final class ProjectionForm {
    public final LinkedHashMap<Integer, String> values = new LinkedHashMap<>();
    public QsoRecord record;
    public ProjectionSource source;

    public void apply(ProjectionEvent event) {
        if (event == null) {
            return;
        }
        values.put(event.field, event.value == null ? "" : event.value);
        if (event.record != null) {
            record = event.record;
        }
        source = event.source;
    }
}
