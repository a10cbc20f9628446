package unnamed;

/**
 * The clock as the status panels read it: the corrected UTC time and which kind of source stands
 * behind it. ClockController is the one implementation.
 */
public interface ClockService {
    /** Corrected UTC time in ms, the time the FTx slots are scheduled on. */
    long currentTimeMillis();

    /** GNSS or Android network time is the active authority (the "SYNCHRONIZED" badge). */
    boolean isVerified();

    /** GNSS acquisition is running while GNSS is not yet the authority. */
    boolean isWaitingForGnss();

    boolean hasNetworkTime();

    boolean hasGnssTime();

    /** Corrected UTC minus the device's wall clock, in ms. */
    long offsetMs();

    /** The operator entered the time, with or without FT8 decode refinement. */
    boolean isManual();

    /** The monotonic clock that GNSS fixes are stamped on. */
    static long elapsedRealtimeNanos() {
        return ClockController.monotonicNanos();
    }
}
