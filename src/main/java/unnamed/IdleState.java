package unnamed;

public final class IdleState {
    /**
     * Shared singleton. Its toString is always "Idle()".
     */
    public static final IdleState INSTANCE = new IdleState();

    /**
     * When activity was last seen (SystemClock.elapsedRealtime ms; -1 before any), as an idle
     * tracker keeps it in its own instance. Written and read under this object's lock.
     */
    public long lastActivityAt = -1L;

    @Override
    public final String toString() {
        return "Idle()";
    }
}
