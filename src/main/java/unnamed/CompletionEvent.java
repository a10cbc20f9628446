package unnamed;

import java.util.Locale;

/**
 * A QSO that just completed: the station's call, the message to hand the next exchange to (null
 * when there is none) and the session entry it belongs to.
 */
public final class CompletionEvent {
    public final String callsign;
    public final CqMessage message;
    public final SessionEntry entry;

    public CompletionEvent(String callsign, CqMessage message, SessionEntry entry) {
        this.callsign = callsign;
        this.message = message;
        this.entry = entry;
    }

    /** A grid as compared between records: trimmed and upper case, "" when missing. */
    public static String normalizeGrid(String grid) {
        return grid == null ? "" : grid.trim().toUpperCase(Locale.US);
    }
}
