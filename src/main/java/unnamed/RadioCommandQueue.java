/*
 * Serializes radio commands onto one worker thread fed by a priority work queue, with three lanes
 * (recovery, priority and bulk), each capped by its own semaphore. post is fire-and-forget with an
 * error handler, while submit returns the queued task. runAndWait and runRecovery block on that
 * task and rethrow its own failure, and a caller already on the worker runs its work inline.
 * setState enforces the connection state transitions and brackets each write with a version
 * counter that stateSnapshot reads to detect a torn read. close shuts the executor down and fails
 * the commands still queued.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

// Prioritized radio command queue served by a single worker thread.
public final class RadioCommandQueue implements AutoCloseable {

    /**
     * Permit count for the recovery lane and for the priority lane: a third outstanding priority
     * post is refused until one of the first two returns its permit. Bulk work can have 64
     * outstanding.
     */
    private static final int HIGH_PRIORITY_PERMITS = 2;

    public final PriorityTaskQueue workQueue = new PriorityTaskQueue();
    /**
     * Exactly one thread, taking work in the order the priority queue yields it; AbortPolicy turns
     * a rejected task, such as one offered after shutdown, into a RejectedExecutionException.
     */
    public final ThreadPoolExecutor executor;

    public final ActionConsumer3 logger;
    public final SessionCloser completionHandler;
    public final AtomicLong sequence = new AtomicLong();

    public final Semaphore prioritySemaphore =
            new Semaphore(HIGH_PRIORITY_PERMITS);
    public final Semaphore bulkSemaphore =
            new Semaphore(64);
    public final Semaphore recoverySemaphore =
            new Semaphore(HIGH_PRIORITY_PERMITS);

    /**
     * Compared against the calling thread to decide whether work runs inline.
     */
    public volatile Thread workerThread;
    public volatile boolean closed;

    public volatile ConnectionState state =
            ConnectionState.DISCONNECTED;

    // Incremented before and after every state write; an odd value means a write is in progress.
    public final SessionAdapter stateVersion =
            new SessionAdapter(25);

    public volatile String stateReason = "startup";

    public RadioCommandQueue(
            SessionCloser completionHandler,
            ActionConsumer3 logger
    ) {
        this.logger = logger;
        this.completionHandler = completionHandler;

        executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                workQueue,
                new NamedThreadFactory(11),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * Last-resort report on standard error, used by close when both the error handler and the
     * completion handler fail.
     */
    public static void printCallbackFailure(Throwable error) {
        System.err.println("Radio completion callback failed: " + error.getClass().getName() + ": " + error.getMessage());
    }

    public final void runRecovery(Action action) {
        try {
            if (!closed) {
                // Already on the worker, so the action runs directly; a queued copy would wait
                // behind the very task that is waiting for it.
                if (Thread.currentThread() == workerThread) {
                    action.run();
                    return;
                }
                FutureTask task;
                boolean interrupted = false;
                try {
                    task = submit(SessionMode.RECOVERY, () -> {
                        action.run();
                        return null;
                    });
                } catch (RejectedExecutionException e) {
                    // A full or shut-down queue surfaces as an IllegalStateException that keeps
                    // the rejection as its cause.
                    throw new IllegalStateException("Radio command queue is unavailable or full.", e);
                }
                try {
                    // Keeps waiting through interrupts and restores the flag afterwards.
                    while (true) {
                        try {
                            task.get();
                            return;
                        } catch (InterruptedException e) {
                            // An interrupt does not abandon the recovery: the loop calls get
                            // again, and the finally block restores the flag once the task has
                            // finished.
                            interrupted = true;
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            // The task's own exception or error is rethrown unwrapped; any other
                            // throwable is wrapped.
                            if (cause instanceof Exception) {
                                throw (Exception) cause;
                            }
                            if (cause instanceof Error) {
                                throw (Error) cause;
                            }
                            throw new IllegalStateException("Radio operation failed.", cause);
                        }
                    }
                } finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Reached only when the queue is closed.
            SpotClient.raiseStateMessage("Radio state thread is closed.");
        } catch (Throwable undeclared) {
            // Checked exceptions from the action pass through unchanged via rethrow, though the
            // method declares none.
            throw rethrow(undeclared);
        }
    }

    public final void post(
            Action action,
            ErrorHandler errorHandler,
            SessionMode priority
    ) {
        Semaphore semaphore = semaphoreFor(priority);

        // The permit is taken without waiting; with the lane full the state message is raised and
        // the action is never queued.
        if (!semaphore.tryAcquire()) {
            SpotClient.raiseStateMessage(
                    "Radio command queue is full."
            );
            return;
        }

        TimedTask task = new TimedTask(
                this,
                action,
                errorHandler,
                semaphore,
                priority
        );

        try {
            executor.execute(task);
        } catch (RuntimeException | LinkageError error) {
            // If the executor refuses the task, the permit goes back at once because the task will
            // never run.
            semaphore.release();
            throw error;
        }
    }

    /**
     * Returns the queued task (already run when submitted from the worker). Recovery blocks
     * uninterruptibly for a permit; other lanes throw RejectedExecutionException when full.
     */
    public final QueuedTask2 submit(
            SessionMode priority,
            CallableAction action
    ) {
        Semaphore semaphore = semaphoreFor(priority);

        if (priority == SessionMode.RECOVERY) {
            // Recovery waits for a permit, ignoring interrupts, instead of failing, so recovery
            // work is not turned away when its lane is full.
            semaphore.acquireUninterruptibly();
        } else if (!semaphore.tryAcquire()) {
            throw new RejectedExecutionException(
                    "Radio command queue is full."
            );
        }

        // The enqueue time and a distinct, increasing sequence number are stored in the task
        // alongside its lane.
        long enqueuedAt = Clock.nanoTime();
        QueuedTask2 task = new QueuedTask2(
                enqueuedAt,
                sequence.getAndIncrement(),
                priority,
                action,
                this
        );

        // Work submitted from the worker itself (a command that opens CAT work of its own) runs
        // inline: with one worker, a queued task would wait behind the one waiting for it.
        if (Thread.currentThread() == workerThread) {
            task.run();
            return task;
        }

        try {
            executor.execute(task);
            return task;
        } catch (RuntimeException | LinkageError error) {
            // A refused task is cancelled, so a holder of it sees a cancellation rather than
            // waiting forever.
            task.cancel(false);
            throw error;
        }
    }

    public final void logCommand(
            long id,
            SessionMode priority,
            String stage,
            long waitMs,
            long runMs
    ) {
        // Produces one line such as CAT_QUEUE|id=12 priority=NORMAL stage=... at=... waitMs=3
        // runMs=0 pending=1, where pending counts tasks still in the executor queue.
        try {
            logger.accept(
                    "CAT_QUEUE|id=" + id
                            + " priority=" + priority
                            + " stage=" + stage
                            + " at="
                            + Clock.source.getAsLong()
                            + " waitMs=" + waitMs
                            + " runMs=" + runMs
                            + " pending=" + executor.getQueue().size()
            );
        } catch (RuntimeException | LinkageError ignored) {
            // Queue diagnostics must never alter CAT execution.
        }
    }

    public final TimedValue2 stateSnapshot() {
        // Reads version, state, version. Two equal, even values mean no write overlapped the read.
        // Reading 5 (a write under way), or 6 then 8, marks the snapshot inconsistent.
        long before = ((AtomicLong) stateVersion.target).get();
        ConnectionState value = state;
        long after = ((AtomicLong) stateVersion.target).get();
        return new TimedValue2(
                value,
                after,
                before == after && (before & 1L) == 0L
        );
    }

    public final void requestState(ConnectionState newState, String reason) {
        CommandCall call = new CommandCall(this, newState, reason, 6);
        // Blocks until the state change has run on the worker in the NORMAL lane, so it is ordered
        // with the other queued commands.
        runAndWait(SessionMode.NORMAL, call);
    }

    @Override
    public final void close() {
        // Set first so runAndWait and runRecovery stop queuing new work.
        closed = true;

        // shutdownNow interrupts the worker and returns the tasks that never started.
        var pending = executor.shutdownNow();

        for (Runnable task : pending) {
            if (task instanceof Future<?> future) {
                // Submitted tasks are cancelled without interrupt, which makes a blocked
                // runAndWait or runRecovery caller fail with a CancellationException.
                future.cancel(false);
                continue;
            }

            if (task instanceof TimedTask commandTask) {
                // The claim flag means a posted command is completed only once; one already
                // claimed is skipped.
                if (!commandTask.claimed.compareAndSet(false, true)) {
                    continue;
                }
                commandTask.permit.release();
                CancellationException cancellation =
                        new CancellationException("Radio command cancelled during teardown.");
                RadioCommandQueue queue = commandTask.queue;
                ErrorHandler handler = commandTask.errorHandler;
                try {
                    // The command's error handler receives the cancellation. If the handler
                    // throws, the completion handler's onFailure gets that error. If that throws
                    // too, the nested failure is attached as suppressed and the whole failure is
                    // printed.
                    handler.handle(cancellation);
                } catch (RuntimeException | LinkageError error) {
                    Throwable failure = error;
                    try {
                        queue.completionHandler.onFailure(failure);
                    } catch (RuntimeException | LinkageError nested) {
                        failure.addSuppressed(nested);
                        printCallbackFailure(failure);
                    }
                }
            }
        }
    }

    /**
     * Ordinal 0 maps to the recovery permits, 1 to the priority permits, and every other lane to
     * the bulk permits.
     */
    public final Semaphore semaphoreFor(SessionMode priority) {
        int ordinal = priority.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                return bulkSemaphore;
            }
            return prioritySemaphore;
        }
        return recoverySemaphore;
    }

    public final void setState(ConnectionState newState, String reason) {
        ConnectionState current = this.state;
        ConnectionState recovering = ConnectionState.RECOVERING;
        ConnectionState txReserved = ConnectionState.TX_RESERVED;
        ConnectionState rx = ConnectionState.RX;
        // DISCONNECTED is always allowed; other moves depend on the current state.
        if (current != newState && newState != ConnectionState.DISCONNECTED) {
            int ordinal = current.ordinal();
            boolean illegal = ordinal == 0 ? newState != rx
                    : ordinal == 1 ? newState != txReserved
                    : ordinal == 2 ? newState != ConnectionState.TX_ACTIVE && newState != rx && newState != recovering
                    : ordinal == 3 ? newState != txReserved && newState != recovering
                    : ordinal != 4 || newState != rx;
            if (illegal) {
                throw new IllegalStateException("Illegal radio state transition " + this.state + " -> " + newState);
            }
        }
        ((AtomicLong) stateVersion.target).incrementAndGet();
        try {
            this.state = newState;
            stateReason = reason == null ? "" : reason;
        } finally {
            ((AtomicLong) stateVersion.target).incrementAndGet();
        }
        // Every state except TX_RESERVED clears the queue's pause and wakes the threads waiting
        // on it, under the queue lock.
        if (newState != txReserved) {
            PriorityTaskQueue queue = this.workQueue;
            ReentrantLock lock = queue.lock;
            lock.lock();
            try {
                queue.pausedUntilNanos = 0L;
                queue.notEmpty.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    public final Object runAndWait(SessionMode priority, CallableAction action) {
        try {
            if (!closed) {
                if (Thread.currentThread() == workerThread) {
                    return action.call();
                }
                FutureTask task;
                try {
                    task = submit(priority, action);
                } catch (RejectedExecutionException e) {
                    throw new IllegalStateException("Radio command queue is unavailable or full.", e);
                }
                try {
                    return task.get();
                } catch (InterruptedException e) {
                    // Unlike runRecovery, an interrupt gives up: the task is cancelled with
                    // interruption, the flag is set again and InterruptedException is thrown.
                    task.cancel(true);
                    Thread.currentThread().interrupt();
                    throw e;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException("Radio operation failed.", cause);
                }
            }
            SpotClient.raiseStateMessage("Radio state thread is closed.");
            // On a closed queue the state message is raised and the result is null.
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any Throwable is thrown as it is.
        throw (T) thrown;
    }
}
