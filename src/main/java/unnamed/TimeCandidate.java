package unnamed;

/**
 * The UTC time offered by the best available source: the source's reading carried forward to now,
 * the source that gave it, and the age of that reading (-1 when the wall clock is all there is).
 */
public final class TimeCandidate {
    public final long utcMillis;
    public final ClockSource authority;
    public final long ageMillis;
    // utcMillis under the name the clock supplier reads it by.
    public final long timeMillis;

    public TimeCandidate(long utcMillis, ClockSource authority, long ageMillis) {
        this.utcMillis = utcMillis;
        this.authority = authority;
        this.ageMillis = ageMillis;
        this.timeMillis = utcMillis;
    }

    @Override
    public String toString() {
        return "TimeCandidate(utcMillis=" + utcMillis + ", authority=" + authority + ", ageMillis="
                + ageMillis + ")";
    }
}
