package unnamed;

/**
 * What a background monitor needs from the platform it runs on: a place to log and whether the
 * network is up. host supplies both; SpaceWeatherMonitor guards every call to it.
 */
public final class Platform {
    public interface Host {
        void logMessage(String message);

        boolean isConnected();
    }

    public final Host host;

    public Platform(Host host) {
        if (host == null) {
            RemoteDataLoader.throwIllegalMessage("Platform host is required.");
        }
        this.host = host;
    }
}
