package unnamed;

import android.net.NetworkRequest;

import java.util.Objects;

/**
 * The network request a piece of work needs, beyond its network type; null when the type alone
 * decides, which is what every job here asks for.
 */
public final class NetworkRequestSpec {
    public final NetworkRequest networkRequest;

    public NetworkRequestSpec(NetworkRequest networkRequest) {
        this.networkRequest = networkRequest;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NetworkRequestSpec
                && Objects.equals(networkRequest, ((NetworkRequestSpec) other).networkRequest);
    }

    @Override
    public int hashCode() {
        return networkRequest == null ? 0 : networkRequest.hashCode();
    }

    @Override
    public String toString() {
        return "NetworkRequestSpec(networkRequest=" + networkRequest + ")";
    }
}
