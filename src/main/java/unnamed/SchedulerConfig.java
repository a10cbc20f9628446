package unnamed;

/** The limits the IO dispatcher shares with the default scheduler. */
public final class SchedulerConfig {
    /** A parallelism limit at or above this cannot restrict the shared scheduler. */
    public static final int maxPoolSize = SchedulerDefaults.maxPoolSize;

    private SchedulerConfig() {
    }
}
