package unnamed;

/**
 * The token of one run of a work generation: the processor keeps one per start in workRuns and
 * the scheduler gives the same token back to stop that run.
 */
public final class ContextHolder {
    public final WorkGenerationalId id;

    public ContextHolder(WorkGenerationalId id) {
        // A null id fails here at construction with a NullPointerException.
        id.getClass();
        this.id = id;
    }
}
