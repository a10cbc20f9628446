/*
 * Forwarder that hands each queued task straight to a TaskDispatcher to execute.
 */
package unnamed;

public final class ForwardingHandler extends Forwarder {
    public final TaskDispatcher delegate;

    public ForwardingHandler(TaskDispatcher delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void forward(QueuedTask item) {
        // getClass() on a null item throws NullPointerException before the delegate is reached.
        item.getClass();
        this.delegate.execute(item);
    }
}
