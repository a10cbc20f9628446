package unnamed;

/**
 * The operating settings before and after one settings edit.
 */
public final class SettingsChange {
    public final PolicySnapshot before;
    public final PolicySnapshot after;

    public SettingsChange(PolicySnapshot before, PolicySnapshot after) {
        this.before = before;
        this.after = after;
    }

    /** Whether the edit changed any of the operating settings (PolicySnapshot is a record). */
    public boolean changed() {
        return !java.util.Objects.equals(before, after);
    }
}
