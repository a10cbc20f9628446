package unnamed;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The read a work processor makes, in one transaction, before it starts a run: the work spec's
 * tags go into the caller's list (the worker is later built with them) and the spec itself is
 * returned, or null when no spec has that id.
 */
public final class WorkSpecLookup implements Callable<WorkSpec> {
    public final TaskExecutor processor;
    public final List<String> tags;
    public final String workSpecId;

    public WorkSpecLookup(TaskExecutor processor, List<String> tags, String workSpecId) {
        this.processor = processor;
        this.tags = tags;
        this.workSpecId = workSpecId;
    }

    @Override
    public WorkSpec call() {
        tags.addAll(new TagStore(processor.database).getTagsForWorkSpecId(workSpecId));
        return processor.database.B().findCallsignSummary(workSpecId);
    }
}
