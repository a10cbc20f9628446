/*
 * Starts constraint tracking for one work spec. The dispatcher is turned into a scope, and a
 * FlowBuilder carrying the controller, spec and callback is passed to StationUtils.asyncCoroutine;
 * its result is returned unchanged.
 */
package unnamed;

/** Launches constraint tracking for one spec on the given dispatcher. */
public abstract class ConstraintTracking {

    /**
     * Log tag derived once for this tracker's log lines.
     */
    public static final String TAG = TaggedLogger.tagFor("WorkConstraintsTracker");

    public static final BoolBase launchTracker(MessageLog controller, WorkSpec spec,
            ContinuationDispatcher dispatcher, ResultCallback3 callback) {
        return StationUtils.asyncCoroutine(AlignmentWindow.scopeFor(dispatcher), null, null,
                new FlowBuilder(controller, spec, callback, null, 6), 3);
    }
}
