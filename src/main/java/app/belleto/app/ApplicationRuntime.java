/*
 * Collects named shutdown callbacks and runs them when the runtime closes. A failure in one hook
 * is written to the diagnostic sink, and the remaining hooks still run.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs registered shutdown hooks once, in registration order; hooks registered after
 * closing run immediately.
 */
final class ApplicationRuntime implements AutoCloseable {
    interface Shutdown {
        void run() throws Exception;
    }

    interface Diagnostic {
        void append(String message);
    }

    private static final class Entry {
        final String name;
        final Shutdown shutdown;

        Entry(String name, Shutdown shutdown) {
            this.name = name == null ? "runtime component" : name;
            this.shutdown = shutdown;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Diagnostic diagnostic;
    private boolean closed;

    ApplicationRuntime(Diagnostic diagnostic) {
        // A null sink is replaced with a no-op, so the failure paths can always append.
        this.diagnostic = diagnostic != null ? diagnostic : message -> { };
    }

    /**
     * After close, the hook runs at once on the caller's thread while the monitor is held, and it
     * is not stored.
     */
    synchronized void register(String name, Shutdown shutdown) {
        if (shutdown == null) return;
        if (closed) {
            try {
                shutdown.run();
            } catch (Exception failure) {
                diagnostic.append("Late runtime shutdown failed for " + name + ": " +
                        failure.getMessage());
            }
            return;
        }
        entries.add(new Entry(name, shutdown));
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /**
     * The closed flag is set and the list copied under the lock, but the hooks run after it is
     * released, so a concurrent register waits only briefly and then runs its hook itself. A
     * second close returns at once.
     */
    @Override
    public void close() {
        List<Entry> pending;
        synchronized (this) {
            if (closed) return;
            closed = true;
            pending = new ArrayList<>(entries);
            entries.clear();
        }
        for (Entry entry : pending) {
            try {
                entry.shutdown.run();
            } catch (Exception failure) {
                diagnostic.append("Runtime shutdown failed for " + entry.name + ": " +
                        failure.getClass().getSimpleName() + ": " + failure.getMessage());
            }
        }
    }
}
