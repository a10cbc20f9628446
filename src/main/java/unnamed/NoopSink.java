/*
 * MessageSession whose release does nothing and whose createSession always returns null.
 */
package unnamed;

public final class NoopSink implements MessageSession {
    @Override
    public final void release(QrzRecord radio) {}

    @Override
    public final QrzRecord createSession(String msg) {
        return null;
    }
}
