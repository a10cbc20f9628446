package unnamed;

/**
 * A job handler that is told already when its job starts cancelling, not only once it has
 * completed (a parent's handle on its child, for one).
 */
public abstract class JobListenerNode extends JobListener {
}
