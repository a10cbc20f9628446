/*
 * Immutable integer range tied to a source record, with a flag for whether end is included and an
 * optional label.
 */
package unnamed;

public final class Range2
{
    public final QsoRecord2 source;
    public final int start;
    public final int end;
    public final boolean inclusive;
    public final String label;

    public Range2( int startValue,
            int endValue,
            boolean inclusiveEnd,
            QsoRecord2 sourceRecord,
            String rangeLabel )
    {
        start = startValue;
        end = endValue;
        inclusive = inclusiveEnd;
        source = sourceRecord;
        // The label is trimmed and null becomes empty, so label is never null.
        label = rangeLabel == null ? "" : rangeLabel.trim();
    }

    public Range2( int startValue,
            int endValue,
            boolean inclusiveEnd,
            QsoRecord2 sourceRecord )
    {
        // Delegates to the full constructor with an empty label.
        this( startValue, endValue, inclusiveEnd, sourceRecord, "" );
    }
}
