/*
 * Undoes one registration when closed, with the action chosen by kind. Kind 1 removes a dispatcher
 * from a list, and kind 3 removes a Runnable's pending posts from a Handler. Kind 0, kind 2 and
 * every other kind clear an AtomicBoolean and then close or shut down an ExecutorHolder. Those
 * three branches run identical code.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ResourceReleaser implements AutoCloseable {
    public final int kind;
    /**
     * The types of first and second depend on kind: an AtomicBoolean with an ExecutorHolder, a
     * Dispatcher with a list, or a Handler with a Runnable.
     */
    public final Object first;
    public final Object second;

    public ResourceReleaser(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void close() {
        switch (kind) {
            case 0: {
                AtomicBoolean flag = (AtomicBoolean) first;
                ExecutorHolder registration = (ExecutorHolder) second;
                // The flag is cleared before the holder is closed, so anything reading it sees the
                // registration as inactive while shutdown is still running.
                flag.set(false);
                Object o = registration;
                // The holder's own close is used when it is AutoCloseable. An ExecutorService gets
                // shutdown followed by waiting for termination, and any other type throws
                // IllegalArgumentException.
                if (o instanceof AutoCloseable) {
                    registration.close();
                } else if (o instanceof ExecutorService) {
                    ExecutorService executor = (ExecutorService) o;
                    // The common ForkJoinPool is skipped because it is shared and shutting it down
                    // has no effect.
                    if (executor != ForkJoinPool.commonPool()) {
                        boolean terminated = executor.isTerminated();
                        if (!terminated) {
                            executor.shutdown();
                            boolean interrupted = false;
                            // Waits in one-day slices until the executor terminates. The first
                            // interrupt escalates to shutdownNow, later ones are absorbed, and the
                            // thread's interrupt status is restored once the wait ends.
                            while (!terminated) {
                                try {
                                    terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                                } catch (InterruptedException e) {
                                    if (!interrupted) {
                                        executor.shutdownNow();
                                        interrupted = true;
                                    }
                                }
                            }
                            if (interrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            }
            case 1: {
                Dispatcher sink = (Dispatcher) first;
                ArrayList<Object> registration = (ArrayList<Object>) second;
                // Kind 1 takes first as the dispatcher and second as the list to remove it from.
                registration.remove(sink);
                break;
            }
            case 2: {
                // Same release as kind 0.
                AtomicBoolean
                        flag = (AtomicBoolean) first;
                ExecutorHolder registration = (ExecutorHolder) second;
                flag.set(false);
                Object o = registration;
                if (o instanceof AutoCloseable) {
                    registration.close();
                } else if (o instanceof ExecutorService) {
                    ExecutorService executor = (ExecutorService) o;
                    if (executor != ForkJoinPool.commonPool()) {
                        boolean terminated = executor.isTerminated();
                        if (!terminated) {
                            executor.shutdown();
                            boolean interrupted = false;
                            while (!terminated) {
                                try {
                                    terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                                } catch (InterruptedException e) {
                                    if (!interrupted) {
                                        executor.shutdownNow();
                                        interrupted = true;
                                    }
                                }
                            }
                            if (interrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            }
            case 3: {
                Handler registration = (Handler) first;
                Runnable task = (Runnable) second;
                // Removes only pending posts of this exact Runnable from the Handler's queue; a
                // run already in progress is not stopped.
                registration.removeCallbacks(task);
                break;
            }
            default: {
                // Same release as kinds 0 and 2, so any kind without its own case is treated as an
                // executor release.
                AtomicBoolean flag = (AtomicBoolean) first;
                ExecutorHolder registration = (ExecutorHolder) second;
                flag.set(false);
                Object o = registration;
                if (o instanceof AutoCloseable) {
                    registration.close();
                } else if (o instanceof ExecutorService) {
                    ExecutorService executor = (ExecutorService) o;
                    if (executor != ForkJoinPool.commonPool()) {
                        boolean terminated = executor.isTerminated();
                        if (!terminated) {
                            executor.shutdown();
                            boolean interrupted = false;
                            while (!terminated) {
                                try {
                                    terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                                } catch (InterruptedException e) {
                                    if (!interrupted) {
                                        executor.shutdownNow();
                                        interrupted = true;
                                    }
                                }
                            }
                            if (interrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            }
        }
    }
}
