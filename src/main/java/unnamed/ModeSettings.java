package unnamed;

/**
 * The station's operating settings as a session snapshot keeps them: callsign, grid and
 * jurisdiction (all three go through normalizeUpper before they are stored), the FT mode, the
 * transmit audio offset and whether it is locked, and the CQ watchdog and message retry limits.
 */
public final class ModeSettings {
    public final String callsign;
    public final String grid;
    public final String jurisdiction;
    public final FtMode mode;
    public final int txOffsetHz;
    public final boolean txOffsetLocked;
    public final int cqWatchdog;
    public final int messageRetry;

    public ModeSettings(String callsign, String grid, String jurisdiction,
                 FtMode mode, int txOffsetHz, boolean txOffsetLocked,
                 int cqWatchdog, int messageRetry) {
        this.callsign = RuntimeServiceHub.normalizeUpper(callsign);
        this.grid = RuntimeServiceHub.normalizeUpper(grid);
        this.jurisdiction = RuntimeServiceHub.normalizeUpper(jurisdiction);
        // A null mode falls back to FT8. The offset is stored as given, with no bounds applied.
        this.mode = mode != null ? mode : FtMode.FT8;
        this.txOffsetHz = txOffsetHz;
        this.txOffsetLocked = txOffsetLocked;
        // The bounds passed here are 1 to 100 for the CQ watchdog and 1 to 20 for message
        // retries.
        this.cqWatchdog = RuntimeServiceHub.clamp(cqWatchdog, 1, 100);
        this.messageRetry = RuntimeServiceHub.clamp(messageRetry, 1, 20);
    }
}
