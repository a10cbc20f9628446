package unnamed;

/**
 * How many stations and decodes the decode history holds for one mode, and when the newest was
 * heard; the row key of the station list includes summaryText, so a changed count redraws the row.
 */
public final class StationSummary {
    public final FtMode mode;
    public final int stationCount;
    public final int decodeCount;
    public final long lastHeardMillis;

    public StationSummary(FtMode mode, int stationCount, int decodeCount, long lastHeardMillis) {
        this.mode = mode;
        this.stationCount = stationCount;
        this.decodeCount = decodeCount;
        this.lastHeardMillis = lastHeardMillis;
    }

    /** For example "FT8 12 stations, 40 decodes, last 13:05:00Z"; without a decode only the counts. */
    public String summaryText() {
        StringBuilder text = new StringBuilder();
        if (mode != null) {
            text.append(mode.label).append(' ');
        }
        text.append(stationCount).append(stationCount == 1 ? " station, " : " stations, ")
                .append(decodeCount).append(decodeCount == 1 ? " decode" : " decodes");
        if (decodeCount > 0 && lastHeardMillis > 0L) {
            text.append(", last ").append(DateUtils.format(DateUtils.colonTimeFormatter, lastHeardMillis)).append('Z');
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StationSummary)) {
            return false;
        }
        StationSummary that = (StationSummary) other;
        return mode == that.mode && stationCount == that.stationCount && decodeCount == that.decodeCount
                && lastHeardMillis == that.lastHeardMillis;
    }

    @Override
    public int hashCode() {
        int result = mode == null ? 0 : mode.hashCode();
        result = 31 * result + stationCount;
        result = 31 * result + decodeCount;
        return 31 * result + Long.hashCode(lastHeardMillis);
    }

    @Override
    public String toString() {
        return summaryText();
    }
}
