/*
 * Groups a repository, a closeable, a scope holder and a release action. A null release is
 * replaced with a no-op runnable, so onRelease can be run without a null check.
 */
package unnamed;

public final class ClosableBundle {
    public final LogRepository holder;
    public final Runnable onRelease;
    public final AutoCloseable closeable;
    public final ScopeHolder state;

    public ClosableBundle(LogRepository holder, Runnable release, AutoCloseable closeable, ScopeHolder state) {
        this.holder = holder;
        this.onRelease = release == null ? new NoOpRunnable() : release;
        this.closeable = closeable;
        this.state = state;
    }
}
