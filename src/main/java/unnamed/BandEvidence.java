package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The spots board for the current band: what receivers and spot sources report, as shown by the
 * spots header (per-source counts, and the stations behind each count), the map (items) and the
 * space-weather card (summary line and receiver count).
 */
public final class BandEvidence {
    /** One compact line of the evidence, "" when there is none. */
    public final String summary;
    /** Distinct PSK Reporter receivers that heard this station. */
    public final int receiverCount;
    public final int psk;
    public final int pota;
    public final int sota;
    public final int wwff;
    /** The board's entries, in display order. */
    public final List<Spot2> items;
    public final List<String> pskStations;
    public final List<String> potaStations;
    public final List<String> sotaStations;
    public final List<String> wwffStations;

    public BandEvidence(String summary, int receiverCount, List<Spot2> items, List<String> pskStations,
            List<String> potaStations, List<String> sotaStations, List<String> wwffStations) {
        this.summary = summary == null ? "" : summary;
        this.receiverCount = Math.max(0, receiverCount);
        this.items = items == null ? Collections.emptyList() : items;
        this.pskStations = pskStations == null ? Collections.emptyList() : pskStations;
        this.potaStations = potaStations == null ? Collections.emptyList() : potaStations;
        this.sotaStations = sotaStations == null ? Collections.emptyList() : sotaStations;
        this.wwffStations = wwffStations == null ? Collections.emptyList() : wwffStations;
        // Each count is the length of the list behind it, so a tap on a count lists that many.
        this.psk = this.pskStations.size();
        this.pota = this.potaStations.size();
        this.sota = this.sotaStations.size();
        this.wwff = this.wwffStations.size();
    }
}
