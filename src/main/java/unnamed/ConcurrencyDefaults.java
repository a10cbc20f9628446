package unnamed;

public abstract class ConcurrencyDefaults {
    static {
        // Passes the name, default 16 and bounds 1..Integer.MAX_VALUE; the result is stored in defaultConcurrency.
        defaultConcurrency = (int) CallsignFormatter.systemProp(
                "kotlinx.coroutines.flow.defaultConcurrency", 16L, 1L, Integer.MAX_VALUE);
    }

    public static final int defaultConcurrency;
}
