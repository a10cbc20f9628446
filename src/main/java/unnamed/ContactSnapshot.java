/*
 * Immutable record of one contact: callsign, time, distance, own-station and CQ flags, and signal
 * level.
 */
package unnamed;

import java.util.Locale;

public final class ContactSnapshot {
    public final String callsign;
    public final long timestampMs;
    public final double distance;
    public final boolean fromSelf;
    public final boolean isCq;
    public final double signalLevel;

    public ContactSnapshot(
            String callsign,
            long timestampMs,
            double distance,
            boolean fromSelf,
            boolean isCq,
            double signalLevel) {
        // A null callsign becomes empty, and others are trimmed and upper-cased with Locale.US, so
        // " ab1cd " is stored as AB1CD.
        this.callsign = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        this.timestampMs = timestampMs;
        this.distance = distance;
        this.fromSelf = fromSelf;
        this.isCq = isCq;
        this.signalLevel = signalLevel;
    }

}
