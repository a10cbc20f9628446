package unnamed;

public final class RequestSnapshot {
    public final long timestamp;
    public final LogChannel config;
    public final String name;

    /**
     * Copies timestamp, source and text from the record, which must not be null.
     */
    public RequestSnapshot(SpotRecord5 record) {
        this.timestamp = record.timestamp;
        LogChannel source = record.source;
        this.config = source;
        this.name = record.text;
    }
}
