package unnamed;

/**
 * One catalog activation place found by a location lookup, with its distance from the position
 * the lookup started from. A text lookup has no position, so its distance is NaN.
 */
public final class LocatedEntry {
    public final ActivityEntry activity;
    /** Kilometres from the lookup position; NaN (or negative) when there was none. */
    public final double distance;

    public LocatedEntry(ActivityEntry activity, double distance) {
        this.activity = activity;
        this.distance = distance;
    }

    @Override
    public String toString() {
        return activity.program + " " + activity.reference + " (" + distance + " km)";
    }
}
