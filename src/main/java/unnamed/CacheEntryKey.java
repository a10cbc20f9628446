package unnamed;

/**
 * No equals or hashCode, so keys compare by identity.
 */
public final class CacheEntryKey {

    public final String path;

    public final long timestamp;

    public final String name;

    public CacheEntryKey(long timestamp, String name, String path) {
        this.name = name;
        this.timestamp = timestamp;
        this.path = path;
    }
}
