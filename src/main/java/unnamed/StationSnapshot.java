package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * What the station details show about one callsign. From a long press: the activations it is
 * on, the PSK Reporter summary, the distance and location text, its recent decodes and log
 * entries, and whether it has heard us directly (flag). From a QRZ lookup: the name, state,
 * country, DXCC entity, county and the one-line summary.
 */
public final class StationSnapshot {
    public final String callsign;
    public final List activations;
    public final String pskSummary;
    public final String distanceText;
    public final String locationText;
    public final List decodeLines;
    public final List logLines;
    public final boolean flag;
    public final String displayName;
    public final String state;
    public final String country;
    public final String dxcc;
    public final String county;
    public final String summary;

    public StationSnapshot(String callsign, List activations, String pskSummary, String distanceText,
                           String locationText, List decodeLines, List logLines, boolean flag) {
        this.callsign = callsign;
        this.activations = activations;
        this.pskSummary = pskSummary;
        this.distanceText = distanceText;
        this.locationText = locationText;
        this.decodeLines = decodeLines;
        this.logLines = logLines;
        this.flag = flag;
        this.displayName = "";
        this.state = "";
        this.country = "";
        this.dxcc = "";
        this.county = "";
        this.summary = "";
    }

    public StationSnapshot(String callsign, String displayName, String state, String country, String dxcc,
                           String county, String summary) {
        this.callsign = callsign;
        this.activations = Collections.emptyList();
        this.pskSummary = "";
        this.distanceText = "";
        this.locationText = "";
        this.decodeLines = Collections.emptyList();
        this.logLines = Collections.emptyList();
        this.flag = false;
        this.displayName = displayName;
        this.state = state;
        this.country = country;
        this.dxcc = dxcc;
        this.county = county;
        this.summary = summary;
    }
}
