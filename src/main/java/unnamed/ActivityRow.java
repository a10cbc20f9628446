package unnamed;

/** One row of an activity card: the key its palette action is chosen by, and the row's value. */
public final class ActivityRow {
    public final Object key;
    public final Object value;

    public ActivityRow(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
