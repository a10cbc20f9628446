/*
 * Immutable copy of a SpotRecord5's value, kind and text, stored as timestamp, channel and text.
 */
package unnamed;

public final class RequestSnapshot {
    public final long timestamp;
    public final LogChannel channel;
    public final String text;

    public RequestSnapshot(SpotRecord5 record) {
        this.timestamp = record.value;
        LogChannel source = record.kind;
        this.channel = source;
        this.text = record.text;
    }
}
