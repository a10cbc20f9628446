package unnamed;

/**
 * The ten HF bands the propagation guidance rates, from 160 m to 10 m in Band order.
 */
public final class HfModel {
    private HfModel() {
    }

    public static final Band[] BANDS = {
            Band.B160, Band.B80, Band.B60, Band.B40, Band.B30,
            Band.B20, Band.B17, Band.B15, Band.B12, Band.B10
    };

    /** How long an observation counts as current: six hours, the age at which a snapshot is refetched. */
    public static final long MAX_AGE_MS = 21_600_000L;

    /** True for an observation time that is set, not in the future, and at most six hours old. */
    public static boolean isCurrent(long observedAt, long nowMillis) {
        return observedAt > 0L && observedAt <= nowMillis && nowMillis - observedAt <= MAX_AGE_MS;
    }
}
