package unnamed;

import android.app.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * Takes the locations found for one viewport of the activation location map and shows them, on
 * the UI thread. Each lookup carries the generation it was started with; a result that arrives
 * after a newer viewport was requested, or after the dialog or map is gone, is dropped, so a slow
 * lookup never replaces the markers of a later one.
 */
public final class LocationListConsumer implements Consumer<Object> {
    public final ActivationLocationMap host;
    public final int generation;
    public final int[] counter;
    public final AlertDialog dialog;
    public final LinkedHashMap extras;
    public final MapView view;
    public final String tag;
    public final GeoPoint sink;
    public final boolean showAll;

    public LocationListConsumer(ActivationLocationMap host, int generation, int[] counter, AlertDialog dialog,
                                LinkedHashMap extras, MapView view, String tag, GeoPoint sink, boolean showAll) {
        this.host = host;
        this.generation = generation;
        this.counter = counter;
        this.dialog = dialog;
        this.extras = extras;
        this.view = view;
        this.tag = tag;
        this.sink = sink;
        this.showAll = showAll;
    }

    /** A null list (failed lookup) keeps the markers already shown. */
    @Override
    public void accept(Object result) {
        if (result == null || host.closed || counter[0] != generation || !dialog.isShowing()) {
            return;
        }
        // buildRows refills extras, the id-to-record map the marker taps read.
        List<Spot2> rows = ActivationLocationMap.buildRows((List<ActivationRecord>) result, extras);
        view.setData(rows, sink, Clock.timeSource.getAsLong(), !showAll, false, false, false, null,
                ObserverConditions.defaults());
    }
}
