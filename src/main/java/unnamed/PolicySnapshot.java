package unnamed;

/**
 * The operating settings read in one pass, so a settings edit can be compared before and after.
 */
public record PolicySnapshot(
        String callsign,
        String grid,
        String jurisdiction,
        FtMode mode,
        int txOffset,
        boolean txOffsetLocked,
        int cqWatchdog,
        int messageRetry,
        boolean backgroundReceive) {
}
