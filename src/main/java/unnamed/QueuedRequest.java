package unnamed;

import java.util.Set;
import java.util.UUID;

/**
 * A built one-time work request, as the request builder hands it to the work queue: its id, the
 * WorkSpec row that will be stored for it and its tags (the worker's class name among them).
 */
public final class QueuedRequest {
    public final UUID id;
    public final WorkSpec spec;
    public final Set<String> tags;

    public QueuedRequest(UUID id, WorkSpec spec, Set<String> tags) {
        this.id = id;
        this.spec = spec;
        this.tags = tags;
    }

    /** The id as the WorkSpec table stores it. */
    public String stringId() {
        return id.toString();
    }
}
