package unnamed;

/**
 * One step the activity's coordinator is asked to take, by kind: stop (0) and start (4) of the
 * decoder, the database restore (1), and start (2) and stop (3) of the restore feedback. The
 * attach builds one per step and hands it to the part that triggers it.
 */
public class CoordinatorTask {
    public final Coordinator coordinator;
    public final int kind;

    public CoordinatorTask(Coordinator coordinator, int kind) {
        this.coordinator = coordinator;
        this.kind = kind;
    }
}
