package unnamed;

/**
 * How busy a stretch of the passband was over the scanned windows: how many windows were measured,
 * how many of them were busy, and the 75th-percentile (distance) and highest (peak) levels in dB
 * above the floor.
 */
public final class OccupancySample {
    public final int total;
    public final int busyCount;
    public final double distance;
    public final double peak;
    /** Busy windows as a share of all windows, 0 to 1; 0 when nothing was measured. */
    public final double hitRate;
    private final boolean usable;

    public OccupancySample(int total, int busyCount, double distance, double peak, boolean usable) {
        this.total = total;
        this.busyCount = busyCount;
        this.distance = distance;
        this.peak = peak;
        this.hitRate = total <= 0 ? 0.0d : (double) busyCount / total;
        this.usable = usable;
    }

    /**
     * Taken: busy in more than a fifth of the windows (the bound of a "Clear" range), or marked so
     * by the caller, as the both-parities sample is when either parity is. The scanner groups the
     * positions that are not taken into the free runs it recommends from.
     */
    public boolean isUsable() {
        return usable || hitRate > 0.20d;
    }

    @Override
    public String toString() {
        return "OccupancySample(total=" + total + ", busy=" + busyCount + ", distance=" + distance
                + ", peak=" + peak + ", usable=" + usable + ")";
    }
}
