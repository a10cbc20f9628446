package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Sizes of the shared coroutine scheduler, each overridable by a system property as in the
 * coroutine library: core threads (at least 2, default the processor count), the thread ceiling
 * (at most 2097150), how long an idle worker lives, and the scheduler's thread name prefix.
 */
public final class SchedulerDefaults {
    /** The most workers a scheduler can index: (1 << 21) - 2. */
    public static final int MAX_SUPPORTED_POOL_SIZE = (1 << 21) - 2;

    public static final int corePoolSize = intProperty("kotlinx.coroutines.scheduler.core.pool.size",
            Math.max(2, Runtime.getRuntime().availableProcessors()), 1, MAX_SUPPORTED_POOL_SIZE);
    public static final int maxPoolSize = intProperty("kotlinx.coroutines.scheduler.max.pool.size",
            MAX_SUPPORTED_POOL_SIZE, 1, MAX_SUPPORTED_POOL_SIZE);
    public static final long idleWorkerKeepAliveNs = TimeUnit.SECONDS.toNanos(
            longProperty("kotlinx.coroutines.scheduler.keep.alive.sec", 60L));
    public static final String schedulerName = "DefaultDispatcher";

    private SchedulerDefaults() {
    }

    /** A system property as an int in [min, max]; unset gives the default, anything else fails. */
    public static int intProperty(String name, int defaultValue, int min, int max) {
        return (int) longProperty(name, defaultValue, min, max);
    }

    public static long longProperty(String name, long defaultValue) {
        return longProperty(name, defaultValue, 1L, Long.MAX_VALUE);
    }

    public static long longProperty(String name, long defaultValue, long min, long max) {
        String text;
        try {
            text = System.getProperty(name);
        } catch (SecurityException e) {
            text = null;
        }
        if (text == null) {
            return defaultValue;
        }
        long value;
        try {
            value = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + text + "'");
        }
        if (value < min || value > max) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + min + ".." + max
                    + ", but is '" + value + "'");
        }
        return value;
    }
}
