/*
 * Holds one report as final fields: a source, an optional index, a status, a band, a level, text,
 * and an optional offset with context. The shorter constructors fill in defaults and pass
 * everything to the nine-argument one.
 */
package unnamed;

public final class SpotReport {
    public final RigModel source;
    public final Integer index;
    public final PowerSource status;
    public final Band band;
    public final int level;
    public final boolean hasOffset;
    public final String text;
    public final Integer offset;
    public final ScheduledRequestKey context;

    public SpotReport(
            RigModel source,
            Integer index,
            PowerSource status,
            Band band,
            int level,
            boolean hasOffset,
            String text,
            Integer offset,
            ScheduledRequestKey context) {
        this.source = source;
        this.index = index;
        this.status = status;
        this.band = band;
        this.level = level;
        this.hasOffset = hasOffset;
        // Null text is stored as an empty string, so readers of text never see null.
        this.text = text == null ? "" : text;
        // The offset is kept only when hasOffset is true; otherwise it becomes null even if a
        // value was passed.
        this.offset = hasOffset ? offset : null;
        this.context = context;
    }

    public SpotReport(
            RigModel source,
            Integer index,
            PowerSource status,
            Band band,
            int level,
            String text) {
        // Builds a report with no offset and no context.
        this(source, index, status, band, level, false, text, null, null);
    }

    public SpotReport(RigModel source, String text) {
        // Text-only form: no index, UNKNOWN status, no band and level 0.
        this(source,null, PowerSource.UNKNOWN,null,0,text);
    }
}
