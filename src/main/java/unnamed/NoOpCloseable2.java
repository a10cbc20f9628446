package unnamed;

/** An {@link AutoCloseable} whose close does nothing. */
public final class NoOpCloseable2 implements AutoCloseable {
    /**
     * Has no effect, so closing any number of times changes nothing.
     */
    @Override
    public void close() {
    }
}
