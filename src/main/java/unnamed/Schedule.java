package unnamed;

/**
 * A work item due for scheduling, known by its work spec id.
 */
public final class Schedule {
    public final String id;

    public Schedule(String id) {
        this.id = id;
    }
}
