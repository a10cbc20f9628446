package unnamed;

/** A menu entry's action; the menu dismisses its dialog before running it. */
public class PrioritizedAction {
    public final Runnable action;

    public PrioritizedAction(Runnable action) {
        this.action = action;
    }
}
