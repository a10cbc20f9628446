package unnamed;

/**
 * The process-wide default random source. Thread-local, so callers on any thread draw from their
 * own generator without contention.
 */
public final class RandomSupplier {
    public static final RandomBase shared = new ThreadLocalRandomProvider();

    private RandomSupplier() {
    }
}
