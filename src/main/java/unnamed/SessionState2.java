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
}
