package unnamed;

/** Reads the repository's stored rows back into the objects the worked and pending state keep. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Rows {
    private Rows() {
    }

    /** The constant a row names, or fallback when the stored name is blank or names none. */
    public static Object enumValue(Class type, String name, Object fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /**
     * A stored signal report ("-12", "+3", "R-07": the R of a roger report is not part of the
     * value) read back; null when the row holds none or the text is not a report in decibels.
     */
    public static SignalReport toSignal(String stored) {
        if (stored == null) {
            return null;
        }
        String text = stored.trim();
        if (text.startsWith("R") || text.startsWith("r")) {
            text = text.substring(1);
        }
        if (!text.matches("[+-]?[0-9]{1,2}")) {
            return null;
        }
        int db = Integer.parseInt(text.startsWith("+") ? text.substring(1) : text);
        return new SignalReport(db, SignalFormat.formatSnr(db));
    }

    /**
     * A worked row as a worked entry; null for a row without a callsign. Unknown stored names read
     * back as FT8 and no band.
     */
    public static WorkedEntry toWorked(WorkedRow row) {
        if (row == null || row.call == null || row.call.trim().isEmpty()) {
            return null;
        }
        WorkedEntry entry = new WorkedEntry(row.call);
        entry.mode = (FtMode) enumValue(FtMode.class, row.mode, FtMode.FT8);
        entry.band = (Band) enumValue(Band.class, row.band, null);
        entry.lastSeen = row.lastHeardAt;
        return entry;
    }
}
