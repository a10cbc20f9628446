package unnamed;

/** A view with numbered sections of which one is shown; UiUpdateRunnable selects by index. */
public interface TabSelector {
    void select(int index);
}
