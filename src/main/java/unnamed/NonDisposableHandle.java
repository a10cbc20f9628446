/*
 * Shared do-nothing handle: dispose has no effect, no cause is fatal, and it has no parent.
 */
package unnamed;

public final class NonDisposableHandle implements ErrorListener, ParentAwareHandler {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    @Override
    public final boolean isFatal(Throwable cause) {
        return false;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final BoolBase getParent() {
        return null;
    }

    @Override
    public final String toString() {
        return "NonDisposableHandle";
    }
}
