package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A chain of work requests to enqueue together: the requests of this step, which run only after
 * every request of its parent steps has finished. spec is the work manager that enqueues it.
 */
public final class ContinuationGraph {
    public final WorkManagerImpl spec;
    /** The unique work name the chain is enqueued under, or null. */
    public final String name;
    public final List<QueuedRequest> work;
    /** The ids of this step's own requests, in the order given. */
    public final List<String> ids;
    /** This step's ids and those of every parent step. */
    public final List<String> allIds;
    public final List<ContinuationGraph> parents;
    public boolean enqueued;

    public ContinuationGraph(WorkManagerImpl spec, String name, List<QueuedRequest> work, List<ContinuationGraph> parents) {
        this.spec = spec;
        this.name = name;
        this.work = work;
        this.parents = parents == null ? Collections.emptyList() : parents;
        ArrayList<String> own = new ArrayList<>(work.size());
        for (QueuedRequest request : work) {
            own.add(request.stringId());
        }
        this.ids = own;
        ArrayList<String> all = new ArrayList<>(own);
        for (ContinuationGraph parent : this.parents) {
            all.addAll(parent.allIds);
        }
        this.allIds = all;
    }

    /**
     * The ids of every step this one waits for, followed up the whole chain of parents. An id of
     * the step itself among them means the chain has a cycle.
     */
    public static HashSet<String> prerequisiteIds(ContinuationGraph continuation) {
        HashSet<String> result = new HashSet<>();
        for (ContinuationGraph parent : continuation.parents) {
            result.addAll(parent.ids);
            result.addAll(prerequisiteIds(parent));
        }
        return result;
    }

    @Override
    public String toString() {
        return "ContinuationGraph(name=" + name + ", ids=" + ids + ", parents=" + parents.size() + ")";
    }
}
