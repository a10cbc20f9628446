/*
 * Runs radio work on one daemon worker thread and tracks a five-state lifecycle whose changes are
 * checked against a fixed transition table. call and run submit a task and block for its result,
 * or run it inline when the caller is already the worker, which keeps nested calls from
 * deadlocking the single-thread executor. The worker records itself as ownerThread when it first
 * runs a task; until then isOwnerThread is false on every thread. State and reason are written
 * only on the worker and are volatile so other threads can read them. close rejects new work and
 * cancels queued tasks.
 */
package app.belleto.app;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Serializes all mutable radio work and its lifecycle through a named worker thread. */
final class RadioStateThread implements AutoCloseable {
    enum State { DISCONNECTED, RX, TX_RESERVED, TX_ACTIVE, RECOVERING }

    interface Operation<T> { T run() throws Exception; }
    interface Command { void run() throws Exception; }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "radio-state");
        // Daemon, so a lingering worker does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private volatile Thread ownerThread;
    private volatile boolean closed;
    private volatile State state = State.DISCONNECTED;
    private volatile String reason = "startup";

    <T> T call(Operation<T> operation) throws Exception {
        if (operation == null) {
            throw new IllegalArgumentException("Radio operation is required.");
        }
        if (closed) {
            throw new IllegalStateException("Radio state thread is closed.");
        }
        // Runs inline on the worker, because submitting here would wait on a task queued behind
        // the one currently running.
        if (Thread.currentThread() == ownerThread) return operation.run();
        Future<T> future = executor.submit(() -> {
            ownerThread = Thread.currentThread();
            return operation.run();
        });
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // Exceptions and Errors from the task reach the caller unwrapped; any other Throwable
            // is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Radio operation failed.", cause);
        }
    }

    void run(Command command) throws Exception {
        call(() -> { command.run(); return null; });
    }

    /** Waits for the command to finish even if the calling thread is interrupted. */
    void runUninterruptibly(Command command) throws Exception {
        if (command == null) {
            throw new IllegalArgumentException("Radio command is required.");
        }
        if (closed) {
            throw new IllegalStateException("Radio state thread is closed.");
        }
        if (Thread.currentThread() == ownerThread) {
            command.run();
            return;
        }
        Future<Void> future = executor.submit(() -> {
            ownerThread = Thread.currentThread();
            command.run();
            return null;
        });
        // Interrupts are absorbed while waiting and re-raised once in finally, so the command has
        // finished before the caller sees its interrupt.
        boolean wasInterrupted = false;
        try {
            while (true) {
                try {
                    future.get();
                    return;
                } catch (InterruptedException e) {
                    wasInterrupted = true;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException("Radio operation failed.", cause);
                }
            }
        } finally {
            if (wasInterrupted) Thread.currentThread().interrupt();
        }
    }

    void transition(State next, String nextReason) throws Exception {
        call(() -> {
            // A null target means DISCONNECTED.
            State target = next != null ? next : State.DISCONNECTED;
            if (!canTransition(state, target)) {
                throw new IllegalStateException(
                        "Illegal radio state transition " + state + " -> " + target);
            }
            state = target;
            reason = nextReason != null ? nextReason : "";
            return null;
        });
    }

    boolean transitionIf(State required, State next, String nextReason) throws Exception {
        return Boolean.TRUE.equals(call(() -> {
            // Returns false without throwing when the current state differs from required; an
            // illegal move from the required state still throws.
            if (state != required) return false;
            State target = next != null ? next : State.DISCONNECTED;
            if (!canTransition(state, target)) {
                throw new IllegalStateException(
                        "Illegal radio state transition " + state + " -> " + target);
            }
            state = target;
            reason = nextReason != null ? nextReason : "";
            return true;
        }));
    }

    /**
     * Staying in the same state and dropping to DISCONNECTED are always allowed. For example,
     * TX_ACTIVE cannot go straight to RX and must pass through TX_RESERVED, while RECOVERING can
     * only resume at RX.
     */
    private static boolean canTransition(State from, State to) {
        if (from == to || to == State.DISCONNECTED) return true;
        switch (from) {
            case DISCONNECTED: return to == State.RX;
            case RX: return to == State.TX_RESERVED;
            case TX_RESERVED:
                return to == State.TX_ACTIVE || to == State.RX || to == State.RECOVERING;
            case TX_ACTIVE:
                return to == State.TX_RESERVED || to == State.RECOVERING;
            case RECOVERING: return to == State.RX;
            default: return false;
        }
    }

    State state() { return state; }
    String summary() { return state.name() + " (" + reason + ")"; }
    boolean isOwnerThread() { return Thread.currentThread() == ownerThread; }
    boolean isClosed() { return closed; }

    @Override
    public void close() {
        closed = true;
        // shutdownNow interrupts the running task and returns the queued ones. Cancelling them
        // makes any caller blocked in future.get fail with CancellationException, which call does
        // not catch.
        for (Runnable pending : executor.shutdownNow()) {
            if (pending instanceof Future) ((Future<?>) pending).cancel(false);
        }
    }
}
