package unnamed;

/**
 * Immutable options of a log entry; a null label is stored as an empty string.
 */
public final class LogEntryOptions {
    public final String label; public final CallDirection kind; public final boolean enabled; public final boolean persistent; public final long ttl;
    /**
     * kind and ttl are stored unchecked; only label is normalized.
     */
    public LogEntryOptions(String label, CallDirection type, boolean enabled, boolean persistent, long ttl) { this.label=label==null?"":label; this.kind=type; this.enabled=enabled; this.persistent=persistent; this.ttl=ttl; }
}
