package unnamed;

/**
 * The transmit power setting as read at one moment: the level set and the limit in force for the
 * band. valid is false when the radio's setting was not known; two snapshots then never match.
 */
public final class PowerState {
    public final boolean valid;
    public final int level;
    public final int limit;

    public PowerState(boolean valid, int level, int limit) {
        this.valid = valid;
        this.level = level;
        this.limit = limit;
    }

    /** A snapshot for an unknown setting. */
    public static PowerState unknown() {
        return new PowerState(false, 0, 0);
    }

    /** Same setting: both valid and with equal level and limit. */
    public boolean sameAs(PowerState other) {
        return other != null && valid && other.valid && level == other.level && limit == other.limit;
    }
}
