/*
 * An AutoCloseable whose close does nothing and throws nothing.
 */
package unnamed;

public final class NoOpCloseable implements AutoCloseable {
    @Override
    public final void close() {
    }
}
