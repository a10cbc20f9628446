package unnamed;

/**
 * Contacts counted for one map area: how many, the time of the latest, and the callsign of that
 * latest contact.
 */
public final class AreaTally {
    public final int count;
    public final long latestTime;
    public final String key;
    public final String callsign;

    public AreaTally(int count, long latestTime, String key, String callsign) {
        this.count = count;
        this.latestTime = latestTime;
        this.key = key;
        this.callsign = callsign;
    }
}
