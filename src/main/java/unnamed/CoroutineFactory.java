package unnamed;

/**
 * A suspend block that can be turned into a fresh, not yet started continuation: create binds the
 * block to its receiver and to the completion that gets its result, and resuming what it returns
 * runs the block's first step.
 */
public interface CoroutineFactory {
    Dispatcher create(Object receiver, Dispatcher completion);
}
