/*
 * Immutable holder for one station-state row, filled once through a positional constructor with no
 * checks or conversions.
 */
package unnamed;

/**
 * One row of operator_station_state: what the operating session knows of a station heard on a
 * mode and band. sessionId fills the operatingSessionId column; the text columns hold JSON or
 * display text as the station tracker wrote them.
 */
public final class RowRecord {
    /**
     * Row key, stored exactly as given.
     */
    public final String id;
    public final String sessionId;
    public final String callsign;
    public final String mode;
    public final String band;
    public final String state;
    /**
     * Both times are plain long millisecond counts, copied without any conversion.
     */
    public final long lastHeardMillis;
    public final long updatedAtMillis;
    /**
     * Kept as an int, exactly as written.
     */
    public final int heardCount;
    public final String grid;
    public final String country;
    public final String states;
    public final String lastRx;
    public final String lastTx;
    /**
     * psk, pota, sota and qrz hold text as written; pota and sota each have their own last-CQ time
     * next to them.
     */
    public final String psk;
    public final String pota;
    public final long lastPotaCqMillis;
    public final String sota;
    public final long lastSotaCqMillis;
    public final String qrz;
    public final String detailJson;

    /**
     * Arguments follow the field declaration order. Many neighbouring parameters are Strings, so a
     * swapped pair compiles and lands in the wrong column. Nulls are stored as given.
     */
    public RowRecord(String id,
            String sessionId,
            String callsign,
            String mode,
            String band,
            String state,
            long lastHeardMillis,
            long updatedAtMillis,
            int heardCount,
            String grid,
            String country,
            String states,
            String lastRx,
            String lastTx,
            String psk,
            String pota,
            long lastPotaCqMillis,
            String sota,
            long lastSotaCqMillis,
            String qrz,
            String detailJson) {
        this.id = id;
        this.sessionId = sessionId;
        this.callsign = callsign;
        this.mode = mode;
        this.band = band;
        this.state = state;
        this.lastHeardMillis = lastHeardMillis;
        this.updatedAtMillis = updatedAtMillis;
        this.heardCount = heardCount;
        this.grid = grid;
        this.country = country;
        this.states = states;
        this.lastRx = lastRx;
        this.lastTx = lastTx;
        this.psk = psk;
        this.pota = pota;
        this.lastPotaCqMillis = lastPotaCqMillis;
        this.sota = sota;
        this.lastSotaCqMillis = lastSotaCqMillis;
        this.qrz = qrz;
        this.detailJson = detailJson;
    }
}
