package unnamed;

/**
 * The active network as the work constraints see it. networkAvailable is what the caller knows
 * from its network callback, kept as passed even when the queries above it fail.
 */
public final class NetworkState {
    public final boolean connected;
    /** The network passed the system's internet validation. */
    public final boolean validated;
    public final boolean metered;
    public final boolean notRoaming;
    public final boolean networkAvailable;

    public NetworkState(boolean connected, boolean validated, boolean metered, boolean notRoaming,
            boolean networkAvailable) {
        this.connected = connected;
        this.validated = validated;
        this.metered = metered;
        this.notRoaming = notRoaming;
        this.networkAvailable = networkAvailable;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NetworkState)) {
            return false;
        }
        NetworkState that = (NetworkState) other;
        return connected == that.connected && validated == that.validated && metered == that.metered
                && notRoaming == that.notRoaming && networkAvailable == that.networkAvailable;
    }

    @Override
    public int hashCode() {
        int result = connected ? 1 : 0;
        result = result * 31 + (validated ? 1 : 0);
        result = result * 31 + (metered ? 1 : 0);
        result = result * 31 + (notRoaming ? 1 : 0);
        return result * 31 + (networkAvailable ? 1 : 0);
    }

    @Override
    public String toString() {
        return "[ Connected=" + connected + " Validated=" + validated + " Metered=" + metered
                + " NotRoaming=" + notRoaming + " Available=" + networkAvailable + " ]";
    }
}
