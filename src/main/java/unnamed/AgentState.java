package unnamed;

/**
 * The latest state a helper reported: what it is, its value and state, and when it was updated.
 */
public final class AgentState {
    public final String label;
    public final String value;
    public final String state;
    public final long updated;

    public AgentState(String label, String value, String state, long updated) {
        this.label = label;
        this.value = value;
        this.state = state;
        this.updated = updated;
    }
}
