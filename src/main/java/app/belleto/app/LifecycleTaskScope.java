/*
 * Runs each task on its own named thread and tracks it until it ends. close marks the scope
 * closed, forgets the tracked threads and interrupts them, and any later start returns false.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/** Owns disposable app-lifetime workers and rejects starts after close. */
final class LifecycleTaskScope implements AutoCloseable {
    private final LinkedHashSet<Thread> threads = new LinkedHashSet<>();
    private boolean closed;

    /**
     * Returns false when closed or given a null task. The thread re-checks closed before running,
     * since close may land between start and execution, and removes itself when done. A blank name
     * gets a default.
     */
    synchronized boolean start(String name, Runnable task) {
        if (closed || task == null) return false;
        Thread thread = new Thread(() -> {
            try {
                if (!isClosed()) task.run();
            } finally {
                synchronized (LifecycleTaskScope.this) {
                    threads.remove(Thread.currentThread());
                }
            }
        }, (name == null || name.trim().isEmpty()) ? "belleto-background" : name);
        threads.add(thread);
        thread.start();
        return true;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Repeat calls return at once. Interrupts are sent outside the lock and do not wait for the
     * threads to end.
     */
    @Override
    public void close() {
        ArrayList<Thread> active;
        synchronized (this) {
            if (closed) return;
            closed = true;
            active = new ArrayList<>(threads);
            threads.clear();
        }
        for (Thread thread : active) thread.interrupt();
    }
}
