package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// A copy of the transmit window plus the non-null items in a stable sort order.
public final class QsoSchedule {
    public final TransmitWindow window;
    public final List<SpotMessage> items;

    public QsoSchedule(TransmitWindow window, ArrayList<SpotMessage> source) {
        // A null window is logged and then fails with NullPointerException, which is what throwing
        // null produces.
        if (window == null) {
            Log2.error("Transmit window is required.");
            throw null;
        }
        this.window = window.copy();
        ArrayList<SpotMessage> sorted = new ArrayList<>();
        // Null entries are dropped; a null source list fails here.
        for (SpotMessage item : source) if (item != null) sorted.add(item);
        // Ordered by send time, then receiver callsign, then frequency; List.sort is stable, so
        // full ties keep their source order.
        sorted.sort(Comparator.comparingLong((SpotMessage report) -> report.timestampSeconds)
            .thenComparing((SpotMessage report) -> report.callsign == null ? "" : report.callsign)
            .thenComparingLong((SpotMessage report) -> report.frequencyHz));
        // Callers get a read-only view of a private copy.
        items = Collections.unmodifiableList(new ArrayList<>(sorted));
    }
}
