package unnamed;

/**
 * The monotonic clock the receive-decision timing measures its phases with; tests and replays
 * supply their own, the app System.nanoTime.
 */
public interface TimeSource {
    TimeSource SYSTEM = System::nanoTime;

    long nanoTime();
}
