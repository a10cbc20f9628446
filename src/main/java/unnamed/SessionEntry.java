/*
 * Holds a client object, name, key and timestamp. There are three constructors: an empty default,
 * one built from text fields that trims the host and upper-normalizes the key, and one built from
 * an Rr73Message and a PreparedQso.
 */
package unnamed;

public final class SessionEntry {
    public final Object client;
    public Object name;
    public Object key;
    public long timestamp;

    public SessionEntry() {
        // The radio session's three band lists, each starting empty.
        this.client = new BandLists();
        this.name = "";
        this.key = "";
    }

    public boolean matches(final String type) {
        // Requires non-empty client and name, a key equal to the upper-normalized type, and a
        // timestamp above zero, so an entry with timestamp 0 never matches.
        return !((String) this.client).isEmpty() && !((String) this.name).isEmpty() && ((String) this.key).equals(BelletoUtils.normalizeUpper(type)) && this.timestamp > 0L;
    }

    public SessionEntry(final long timestamp, final String hostname, final String displayName, final String avatarUrl) {
        // The hostname must be non-null because trim is called on it.
        this.client = hostname.trim();
        this.name = displayName;
        this.key = BelletoUtils.normalizeUpper(avatarUrl);
        this.timestamp = timestamp;
    }

    public SessionEntry(final Rr73Message r9, final PreparedQso prep) {
        this.client = r9;
        this.name = prep.target.name;
        this.key = prep.slot;
        this.timestamp = prep.startTime;
    }
}
