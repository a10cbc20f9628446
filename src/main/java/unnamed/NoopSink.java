package unnamed;

/**
 * Session source that creates nothing: createSession returns null and release ignores its
 * argument.
 */
public final class NoopSink implements MessageSession {
    @Override
    public final void release(Session session) {}

    @Override
    public final Session createSession(String msg) {
        return null;
    }
}
