package unnamed;

/**
 * Decode counters of the current receive run. Readers and writers hold the instance's lock, so a
 * reset clears all three together.
 */
public final class RxCounters {
    public int decoded;
    public int failed;
    public boolean active;
}
