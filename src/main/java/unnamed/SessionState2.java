package unnamed;

import java.util.HashSet;

/**
 * Session id and active flag, plus three hash sets of session entries.
 */
public final class SessionState2 {
    public long sessionId;
    public boolean active;
    public final HashSet openSet = new HashSet();
    public final HashSet closedSet = new HashSet();
    public final HashSet pendingSet = new HashSet();
    // The per-callsign tally that NetworkClockSync builds from the log: latest QSO time, whether
    // any QSO lacked a reference, and the references, extras and DXCC entities seen.
    public long latest;
    public boolean missingReference;
    public final HashSet<String> references = new HashSet<>();
    public final HashSet<String> extras = new HashSet<>();
    public final HashSet<String> dxccs = new HashSet<>();
}
