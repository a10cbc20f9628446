/*
 * A completion node that is never terminal; when cancellation is handled it disposes its error
 * listener and ignores the throwable.
 */
package unnamed;

public final class ErrorForwarder extends CompletionNode {
    public final ErrorListener listener;

    public ErrorForwarder(ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean isTerminal() {
        return false;
    }

    @Override
    public final void handleCancellation(Throwable th) {
        listener.dispose();
    }
}
