package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The station list behind one count button of the spots header: source 0 is PSK Reporter, 1 POTA,
 * 2 SOTA and 3 WWFF, as SpotsTitleBar pairs them. The list is read from the board the counts were
 * last drawn from, at tap time, so it always matches the number shown.
 */
public final class SpotsCountClick implements Supplier {
    public final SpotsTitleBar titleBar;
    public final int source;

    public SpotsCountClick(SpotsTitleBar titleBar, int source) {
        this.titleBar = titleBar;
        this.source = source;
    }

    @Override
    public final Object get() {
        // Before the first board is drawn there is nothing to list.
        if (!(titleBar.holder instanceof BandEvidence)) {
            return Collections.emptyList();
        }
        BandEvidence board = (BandEvidence) titleBar.holder;
        List stations;
        switch (source) {
            case 0:
                stations = board.pskStations;
                break;
            case 1:
                stations = board.potaStations;
                break;
            case 2:
                stations = board.sotaStations;
                break;
            default:
                stations = board.wwffStations;
                break;
        }
        return stations == null ? Collections.emptyList() : Collections.unmodifiableList(stations);
    }
}
