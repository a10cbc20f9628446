package unnamed;

/**
 * How often a station was called and how often it answered. successes never exceeds attempts.
 */
public final class AttemptStats {
    public int attempts;
    public int successes;
}
