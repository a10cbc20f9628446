/*
 * Immutable candidate record holding an owner, callsign, locator, park number and start time; a
 * null callsign or locator is stored as an empty string.
 */
package unnamed;

public final class CandidateEntry {
    public final CandidateOwner owner;
    public final String callsign;
    public final String locator;
    public final int parkNumber;
    public final long startedAtMillis;
    public CandidateEntry(CandidateOwner owner, String callsign, String locator, int parkNumber, long startedAtMillis) {
        this.owner = owner; this.callsign = callsign == null ? "" : callsign;
        this.locator = locator == null ? "" : locator; this.parkNumber = parkNumber; this.startedAtMillis = startedAtMillis;
    }
}
