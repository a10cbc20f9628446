/*
 * Immutable result of a cache lookup, holding a status, ready, cached and expired flags, and a
 * message.
 */
package unnamed;

public final class CacheLookupResult {
    public final SpaceWeather status;
    public final boolean ready;
    public final boolean cached;
    public final String message;
    public final boolean expired;

    public CacheLookupResult(final SpaceWeather status, final boolean ready, final boolean cached, final String s, final boolean expired) {
        this.status = status;
        this.ready = ready;
        this.cached = cached;
        String message;
        // A null message is stored as the empty string, so readers of message never get null.
        if (s == null) {
            message = "";
        }
        else {
            message = s;
        }
        this.message = message;
        this.expired = expired;
    }
}
