package unnamed;

/**
 * Runs database blocks on a connection: step hands block a state for the calling coroutine
 * (readOnly says whether it may write) and returns the block's result or the suspended marker;
 * close releases the connections.
 */
public interface StepExecutor extends AutoCloseable {
    Object step(boolean readOnly, BinaryFunction block, BaseContinuation continuation);
}
