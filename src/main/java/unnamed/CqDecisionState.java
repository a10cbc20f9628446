/*
 * Holds the single current CQ decision: its phase, a time, two numeric arguments and a note, each
 * in a volatile field. begin stores a decision and returns a new sequence number. endIfCurrent
 * clears the decision only when no later begin or clear has changed that number; clear resets it
 * unconditionally. Every writer is synchronized and brackets its changes with lock.markActive and
 * markIdle.
 */
package unnamed;

public final class CqDecisionState {
    public final        RuntimeServiceHub lock = new RuntimeServiceHub(22);
    public volatile     CallerPhase       decision = CallerPhase.NONE;
    public volatile     long              decisionTime = -1L;
    public volatile     long              decisionArg = -1L;
    public volatile     long              decisionExtra = -1L;
    public volatile     String            decisionNote = "";
    /**
     * Incremented by begin, by clear and by an endIfCurrent that matches, so a number returned by
     * begin goes stale after any of them.
     */
    public long                           sequence;

    public final synchronized long begin(CallerPhase callerPhase, long time, long arg, long extra, String note) {
        // NONE is kept to mean that no decision is set.
        if (callerPhase == CallerPhase.NONE) {
            throw new IllegalArgumentException("CQ decision required");
        }

        lock.markActive();
        try {
            decision = callerPhase;
            decisionTime = time;
            decisionArg = arg;
            decisionExtra = extra;
            // A null note is stored as an empty string.
            decisionNote = note == null ? "" : note;
            return ++sequence;
        } finally {
            lock.markIdle();
        }
    }

    public final synchronized void endIfCurrent(long expectedSequence) {
        // For example, begin returns 5 and a clear moves the sequence to 6; endIfCurrent(5) then
        // leaves the state alone.
        if (sequence != expectedSequence) {
            return;
        }

        lock.markActive();
        try {
            sequence++;
            decision = CallerPhase.NONE;
            decisionTime = -1L;
            decisionArg = -1L;
            decisionExtra = -1L;
            decisionNote = "";
        } finally {
            lock.markIdle();
        }
    }

    public final synchronized void clear() {
        lock.markActive();
        try {
            sequence++;
            decision = CallerPhase.NONE;
            decisionTime = -1L;
            decisionArg = -1L;
            decisionExtra = -1L;
            decisionNote = "";
        } finally {
            lock.markIdle();
        }
    }
}
