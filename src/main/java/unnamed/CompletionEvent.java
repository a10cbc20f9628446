package unnamed;

import java.util.Locale;

/**
 * A QSO that just completed: the station's call, the candidate to hand the next exchange to and
 * the decoded reply that came with it (null when there is none).
 */
public final class CompletionEvent {
    public final String callsign;
    public final Candidate message;
    public final ReplyEvent entry;

    public CompletionEvent(String callsign, Candidate message, ReplyEvent entry) {
        this.callsign = callsign;
        this.message = message;
        this.entry = entry;
    }

    /** A grid as compared between records: trimmed and upper case, "" when missing. */
    public static String normalizeGrid(String grid) {
        return grid == null ? "" : grid.trim().toUpperCase(Locale.US);
    }
}
