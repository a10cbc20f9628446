package unnamed;

import java.io.Serializable;

// Empty coroutine context singleton: it holds no elements.
public final class EmptyContext implements Composable, Serializable {
    public static final EmptyContext instance = new EmptyContext();
    /** The same singleton under the name other files use. */
    public static final EmptyContext INSTANCE = instance;

    /**
     * A fold over no elements returns the initial value unchanged.
     */
    @Override
    public final Object apply(Object initial, BinaryFunction operation) {
        return initial;
    }

    @Override
    public final Element observe(ContextKey key) {
        return null;
    }

    /**
     * The empty context is the identity for merge, so the other context is returned as is.
     */
    @Override
    public final Composable merge(Composable other) {
        return other;
    }

    /**
     * Removing a key from an empty context leaves it empty.
     */
    @Override
    public final Composable then(ContextKey key) {
        return this;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
