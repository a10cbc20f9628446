package unnamed;

import java.util.function.Consumer;

/**
 * The catalog updaters' view of the network: whether a download can be tried now, and where its
 * network messages go (the activity's network binding).
 */
public final class NetworkLog implements Consumer<String> {
    public final int kind;
    public final ActivityBinding network;

    public NetworkLog(int kind, ActivityBinding network) {
        this.kind = kind;
        this.network = network;
    }

    /** Whether the active network reaches the Internet. */
    public boolean isOnline() {
        return network.isOnline();
    }

    @Override
    public void accept(String message) {
        network.log(message);
    }
}
