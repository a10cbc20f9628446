package unnamed;

import java.util.ArrayDeque;

/** The run queue of a CountedDispatcher event loop: tasks in the order they were queued. */
public final class TaskDeque extends ArrayDeque<Object> {
}
