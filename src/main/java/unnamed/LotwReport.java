package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * One LoTW report as fetched (AppSupport.fetchLotwReport): the station call and the date window it
 * was asked for, and the parsed rows, kept unmodifiable so the report can be handed to the UI
 * thread (AppSupport.publishReport) while the fetch goes on.
 */
public final class LotwReport {
    public final String callsign;
    public final String startDate;
    public final String endDate;
    public final List rows;
    public final long fetchedAt;

    public LotwReport(String callsign, String startDate, String endDate, List rows, long fetchedAt) {
        this.callsign = callsign == null ? "" : callsign;
        this.startDate = startDate == null ? "" : startDate;
        this.endDate = endDate == null ? "" : endDate;
        this.rows = rows == null ? Collections.emptyList() : Collections.unmodifiableList(rows);
        this.fetchedAt = fetchedAt;
    }

}
