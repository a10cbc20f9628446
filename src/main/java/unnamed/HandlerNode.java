package unnamed;

/**
 * A completion handler that runs only when its job is cancelled (a cancelling node): the job
 * calls handleCancellation as soon as cancellation starts, instead of waiting for completion.
 */
public abstract class HandlerNode extends CompletionNode {
}
