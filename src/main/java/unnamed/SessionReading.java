package unnamed;

/**
 * One read of the radio session's tokens (SessionState.of): the active carrier token (primary) and
 * the pending one (secondary), compared by identity between two reads. valid is false when the
 * session lock was busy or changed during the read, or the session was not running.
 */
public final class SessionReading {
    public final boolean valid;
    public final SpotSupport primary;
    public final SpotSupport secondary;

    public SessionReading(boolean valid, SpotSupport primary, SpotSupport secondary) {
        this.valid = valid;
        this.primary = primary;
        this.secondary = secondary;
    }
}
