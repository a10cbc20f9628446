package unnamed;

public final class IdleState {
    /**
     * Shared singleton. Its toString is always "Idle()".
     */
    public static final IdleState INSTANCE = new IdleState();

    @Override
    public final String toString() {
        return "Idle()";
    }
}
