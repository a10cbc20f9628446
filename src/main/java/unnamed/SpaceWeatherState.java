package unnamed;

/**
 * What the space-weather monitor shows at one moment: the latest NOAA snapshot (null before the
 * first fetch), whether the internet is reachable, whether a refresh is running (updating, also
 * read as loading), the error or status text ("" when there is none) and whether the snapshot was
 * fetched since the last connectivity change.
 */
public final class SpaceWeatherState {
    public final SpaceWeather snapshot;
    public final boolean online;
    public final boolean updating;
    public final boolean loading;
    public final String errors;
    public final boolean fresh;

    public SpaceWeatherState(SpaceWeather snapshot, boolean online, boolean updating, String errors, boolean fresh) {
        this.snapshot = snapshot;
        this.online = online;
        this.updating = updating;
        this.loading = updating;
        this.errors = errors == null ? "" : errors;
        this.fresh = fresh;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SpaceWeatherState)) {
            return false;
        }
        SpaceWeatherState that = (SpaceWeatherState) other;
        return online == that.online && updating == that.updating && fresh == that.fresh
                && errors.equals(that.errors) && java.util.Objects.equals(snapshot, that.snapshot);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(snapshot, online, updating, errors, fresh);
    }

    @Override
    public String toString() {
        return "SpaceWeatherState(online=" + online + ", updating=" + updating + ", fresh=" + fresh
                + ", errors=" + errors + ", snapshot=" + snapshot + ")";
    }
}
