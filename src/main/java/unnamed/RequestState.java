/*
 * Immutable record of a request's status, reason tag, source readings, times, active flag and
 * owning FtMode.
 */
package unnamed;

public final class RequestState {
    public final int status;
    public final String tag;
    public final MeterReadings source;
    public final long timestamp;
    public final boolean active;
    public final long expiry;
    public final FtMode owner;

    public RequestState(int requestState, String reason, MeterReadings message, long creationTimeMs,
                        boolean requestActive, long requestId, FtMode sourceConfig) {
        this.status = requestState;
        // A null reason is stored as "", so tag is never null.
        this.tag = reason == null ? "" : reason;
        this.source = message;
        this.timestamp = creationTimeMs;
        this.active = requestActive;
        this.expiry = requestId;
        this.owner = sourceConfig;
    }

    public final boolean isTerminalState() {
        // Only status values 5, 6 and 7 count as terminal. Every other int, negative ones
        // included, does not.
        return status == 5 || status == 6 || status == 7;
    }
}
