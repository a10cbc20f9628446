package unnamed;

import java.util.function.LongSupplier;

/**
 * The monotonic clock the receive-decision timing measures its phases with; tests and replays
 * supply their own, the app System.nanoTime. The statics are the process-wide clocks the other
 * timing code reads: wall-clock milliseconds for timestamps that leave the device, monotonic
 * readings for deadlines and durations.
 */
public interface TimeSource {
    TimeSource SYSTEM = System::nanoTime;

    /** Wall-clock milliseconds since the epoch. */
    LongSupplier wallClock = System::currentTimeMillis;

    /** The same wall clock, under the name the report uploader reads it by. */
    LongSupplier currentMillis = wallClock;

    long nanoTime();

    /** A monotonic reading in nanoseconds, for measuring how long a step took. */
    static long now() {
        return SYSTEM.nanoTime();
    }

    /** A monotonic reading in milliseconds, for deadlines that must not move with the wall clock. */
    static long nowMillis() {
        return SYSTEM.nanoTime() / 1_000_000L;
    }
}
