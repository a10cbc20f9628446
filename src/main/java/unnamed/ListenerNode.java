package unnamed;

import java.util.concurrent.Executor;

/**
 * One listener of a resolvable future: the task and the executor it runs on, in a stack linked
 * through next. TOMBSTONE replaces the stack once the future is done, so a listener added after
 * that runs at once instead of being pushed.
 */
public final class ListenerNode {
    public static final ListenerNode TOMBSTONE = new ListenerNode(null, null);

    public final Runnable task;
    public final Executor executor;
    public ListenerNode next;

    public ListenerNode(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
