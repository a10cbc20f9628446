package unnamed;

/**
 * Whether QSOs are delivered to LoTW, for which station, since when, and the last delivery
 * failure ("" when none). QSOs logged before since are not delivered.
 */
public final class LotwDeliveryState {
    public final boolean enabled;
    public final String station;
    public final long since;
    public final String failure;

    // The same values under the names the upload code reads them by.
    public final String callsign;
    public final String logbookCall;
    public final long sinceMillis;
    public final long changeMillis;
    public final String checkedAt;
    /** Delivery is on and has a station to deliver for. */
    public final boolean configured;

    public LotwDeliveryState(boolean enabled, String station, long since, String failure) {
        this.enabled = enabled;
        this.station = station == null ? "" : station;
        this.since = since;
        this.failure = failure == null ? "" : failure;
        this.callsign = this.station;
        this.logbookCall = this.station;
        this.sinceMillis = since;
        this.changeMillis = since;
        this.checkedAt = this.failure;
        this.configured = enabled && !this.station.isEmpty();
    }
}
