/*
 * Implements a Future that other code completes through set, fail or cancel, holding all of its
 * state in three volatile fields changed only by compare-and-set. Whichever call first swaps item
 * away from null runs notifyCompletion. That method swaps the waiter stack to SENTINEL and unparks
 * each thread, calls afterDone, then swaps the listener stack to TOMBSTONE and hands the listeners
 * to their executors, oldest first. get parks on the waiter stack until item is non-null.
 * addListener pushes onto the listener stack, or runs the listener at once after the swap.
 */
package unnamed;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.LockSupport;

/**
 * A future resolved from outside: item holds the result (NULL_VALUE for a null result, a
 * failure or cancellation marker otherwise), next the stack of listeners (TOMBSTONE once done)
 * and tail the stack of waiting threads (SENTINEL once done). Every change goes through the
 * shared compare-and-set helper, so completion is decided by the first successful swap of item.
 */
public abstract class Describable implements Future<Object> {
    /** Stands for a null result, which must differ from "not completed". */
    public static final Object NULL_VALUE = new Object();

    /** Field updaters where the runtime allows them, else the locking fallback. */
    public static final StationUtils stationUtils;
    /**
     * The same object as stationUtils: swaps go through this name, and waiter nodes are linked
     * through stationUtils.
     */
    public static final StationUtils ATOMIC_HELPER;

    /** Waits shorter than this spin instead of parking. */
    public static final long SPIN_THRESHOLD_NANOS = 1000L;

    static {
        StationUtils helper;
        try {
            // Each updater finds its field by its string name, so renaming thread, next, tail or
            // item makes newUpdater throw, and the fallback below is chosen.
            helper = new AtomicFieldUpdaters(
                    AtomicReferenceFieldUpdater.newUpdater(ThreadNode.class, Thread.class, "thread"),
                    AtomicReferenceFieldUpdater.newUpdater(ThreadNode.class, ThreadNode.class, "next"),
                    AtomicReferenceFieldUpdater.newUpdater(Describable.class, ThreadNode.class, "tail"),
                    AtomicReferenceFieldUpdater.newUpdater(Describable.class, ListenerNode.class, "next"),
                    AtomicReferenceFieldUpdater.newUpdater(Describable.class, Object.class, "item"));
        } catch (Throwable unavailable) {
            // Reached on any Throwable, errors included, while the updaters are built.
            helper = new ReferenceFieldUpdater();
        }
        stationUtils = helper;
        ATOMIC_HELPER = helper;
    }

    /**
     * Written here only by compareAndSetItem from null, so once non-null it never changes; isDone,
     * get and toString rely on that.
     */
    public volatile Object item;
    /**
     * Head of the listener stack, newest first.
     */
    public volatile ListenerNode next;
    /**
     * Head of the stack of parked get callers; becomes SENTINEL when completion starts, and no
     * waiter is pushed after that.
     */
    public volatile ThreadNode tail;

    /** The stored failure of a future completed exceptionally. */
    private static final class FailedValue {
        final Throwable exception;

        FailedValue(Throwable exception) {
            this.exception = exception;
        }
    }

    /** The stored state of a cancelled future. */
    private static final class CancelledValue {
        final boolean interrupt;
        /**
         * The exception made by cancel; reportValue sets it as the cause of the exception that get
         * throws.
         */
        final Throwable cause;

        CancelledValue(boolean interrupt, Throwable cause) {
            this.interrupt = interrupt;
            this.cause = cause;
        }
    }

    /** Completes with value (null allowed); false when already completed. */
    public boolean set(Object value) {
        // set(null) stores NULL_VALUE so item still turns non-null; reportValue maps it back, so
        // get returns null.
        if (ATOMIC_HELPER.compareAndSetItem(this, null, value == null ? NULL_VALUE : value)) {
            // Only the caller that won the swap notifies, so waiters are woken and listeners run
            // once.
            notifyCompletion(this);
            return true;
        }
        return false;
    }

    /** Completes with the failure; false when already completed. */
    public boolean fail(Throwable failure) {
        // Rejected before the swap, so a null failure leaves the future pending.
        if (failure == null) {
            throw new NullPointerException("failure");
        }
        if (ATOMIC_HELPER.compareAndSetItem(this, null, new FailedValue(failure))) {
            notifyCompletion(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // A done future returns false here without building the exception; the swap below can
        // still lose a race and return false too.
        if (item != null) {
            return false;
        }
        CancelledValue cancelled = new CancelledValue(mayInterruptIfRunning,
                new CancellationException("Future.cancel() was called."));
        if (ATOMIC_HELPER.compareAndSetItem(this, null, cancelled)) {
            if (mayInterruptIfRunning) {
                // Runs before notifyCompletion, so the interrupt comes before waiters wake and
                // listeners run.
                interruptTask();
            }
            notifyCompletion(this);
            return true;
        }
        return false;
    }

    /** Called once by cancel(true); subclasses that run a task interrupt it here. */
    protected void interruptTask() {
    }

    @Override
    public boolean isCancelled() {
        return item instanceof CancelledValue;
    }

    @Override
    public boolean isDone() {
        // Cancelled and failed futures also count as done.
        return item != null;
    }

    /** Runs listener on executor once the future is done, at once when it already is. */
    public final void addListener(Runnable listener, Executor executor) {
        // Nulls are rejected even when the future is already done.
        if (listener == null || executor == null) {
            throw new NullPointerException();
        }
        ListenerNode head = next;
        if (head != ListenerNode.TOMBSTONE) {
            ListenerNode node = new ListenerNode(listener, executor);
            do {
                // Set again on every retry, because the head may have changed since the last read.
                node.next = head;
                // Fails when another listener was pushed or completion swapped in TOMBSTONE; the
                // head is read again and the loop decides between those cases.
                if (ATOMIC_HELPER.compareAndSetNext(this, head, node)) {
                    return;
                }
                head = next;
            } while (head != ListenerNode.TOMBSTONE);
        }
        // Reached once TOMBSTONE is seen, so a listener added during completion may be handed to
        // its executor before older ones are.
        runListener(listener, executor);
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        // Checked first, so an interrupted thread gets InterruptedException even when the future
        // is done.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Object value = item;
        if (value != null) {
            return reportValue(value);
        }
        ThreadNode waiters = tail;
        if (waiters != ThreadNode.SENTINEL) {
            ThreadNode node = new ThreadNode();
            do {
                // Linked against the head just read, again on each retry before the swap.
                stationUtils.linkAfter(node, waiters);
                if (ATOMIC_HELPER.compareAndSetTail(this, waiters, node)) {
                    while (true) {
                        // park can return early or without cause, so item is checked again on
                        // every wake.
                        LockSupport.park(this);
                        if (Thread.interrupted()) {
                            // An interrupted waiter unlinks itself before throwing, so completion
                            // has no stale thread to unpark.
                            removeWaiter(node);
                            throw new InterruptedException();
                        }
                        value = item;
                        if (value != null) {
                            return reportValue(value);
                        }
                    }
                }
                waiters = tail;
            } while (waiters != ThreadNode.SENTINEL);
        }
        // tail is SENTINEL only after a swap of item has succeeded, so item is non-null here.
        return reportValue(item);
    }

    @Override
    public final Object get(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException, ExecutionException {
        long remaining = unit.toNanos(timeout);
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Object value = item;
        if (value != null) {
            return reportValue(value);
        }
        // For a timeout of zero or less, deadline stays 0, both loops are skipped and
        // TimeoutException is thrown unless item was already set.
        long deadline = remaining > 0 ? System.nanoTime() + remaining : 0L;
        // Example: a 500 ns timeout is below 1000, so it skips parking and only spins for up to
        // 500 ns.
        if (remaining >= SPIN_THRESHOLD_NANOS) {
            ThreadNode waiters = tail;
            if (waiters != ThreadNode.SENTINEL) {
                ThreadNode node = new ThreadNode();
                do {
                    stationUtils.linkAfter(node, waiters);
                    if (ATOMIC_HELPER.compareAndSetTail(this, waiters, node)) {
                        do {
                            LockSupport.parkNanos(this, remaining);
                            if (Thread.interrupted()) {
                                removeWaiter(node);
                                throw new InterruptedException();
                            }
                            value = item;
                            if (value != null) {
                                return reportValue(value);
                            }
                            remaining = deadline - System.nanoTime();
                        } while (remaining >= SPIN_THRESHOLD_NANOS);
                        // The node is dropped before spinning, as nothing will unpark this thread
                        // any more.
                        removeWaiter(node);
                        break;
                    }
                    waiters = tail;
                } while (waiters != ThreadNode.SENTINEL);
            }
            // SENTINEL means completion has begun and item is already set.
            if (waiters == ThreadNode.SENTINEL) {
                return reportValue(item);
            }
        }
        // The last stretch spins, as parking that briefly is not precise.
        while (remaining > 0) {
            value = item;
            if (value != null) {
                return reportValue(value);
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            remaining = deadline - System.nanoTime();
        }
        // this.toString() adds the current state, normally PENDING, to the message.
        throw new TimeoutException("Waited " + timeout + " "
                + unit.toString().toLowerCase(Locale.ROOT) + " for " + this);
    }

    /** The result of a future known to be done, waiting through interrupts. */
    public static Object getDone(Future future) throws ExecutionException {
        if (!future.isDone()) {
            throw new IllegalStateException("Future was expected to be done: " + future);
        }
        boolean interrupted = false;
        try {
            // get can throw InterruptedException even on a done future; that clears the flag, so
            // the retry returns, and finally restores the flag for the caller.
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Wakes every waiter, then runs the listeners in the order they were added. */
    public static void notifyCompletion(Describable future) {
        ThreadNode waiters;
        do {
            waiters = future.tail;
        } while (!ATOMIC_HELPER.compareAndSetTail(future, waiters, ThreadNode.SENTINEL));
        for (ThreadNode node = waiters; node != null; node = node.next) {
            Thread thread = node.thread;
            if (thread != null) {
                // Clearing the thread marks the node as handled, so removeWaiter treats it as
                // removable.
                node.thread = null;
                LockSupport.unpark(thread);
            }
        }
        // Runs after waiters are unparked but before any listener is handed to its executor.
        future.afterDone();
        ListenerNode listeners;
        do {
            listeners = future.next;
        } while (!ATOMIC_HELPER.compareAndSetNext(future, listeners, ListenerNode.TOMBSTONE));
        // The stack holds the newest first; reversing it runs the listeners in order.
        ListenerNode reversed = null;
        // Example: listeners added as A, B, C sit on the stack as C, B, A and come out as A, B, C.
        while (listeners != null) {
            ListenerNode following = listeners.next;
            listeners.next = reversed;
            reversed = listeners;
            listeners = following;
        }
        for (ListenerNode node = reversed; node != null; node = node.next) {
            runListener(node.task, node.executor);
        }
    }

    /** Called once after completion, before the listeners run. */
    protected void afterDone() {
    }

    private static void runListener(Runnable listener, Executor executor) {
        try {
            // The listener runs wherever the executor puts it; only a RuntimeException thrown by
            // execute is caught here.
            executor.execute(listener);
        } catch (RuntimeException e) {
            // A failing executor must not stop the other listeners.
            System.err.println("RuntimeException while executing runnable " + listener
                    + " with executor " + executor + ": " + e);
        }
    }

    private static Object reportValue(Object value) throws ExecutionException {
        // Example: after cancel, get throws a new CancellationException caused by the one cancel
        // made.
        if (value instanceof CancelledValue cancelled) {
            CancellationException exception = new CancellationException("Task was cancelled.");
            exception.initCause(cancelled.cause);
            throw exception;
        }
        if (value instanceof FailedValue failed) {
            throw new ExecutionException(failed.exception);
        }
        return value == NULL_VALUE ? null : value;
    }

    /** Unlinks a waiter that stops waiting: its thread is cleared and cleared nodes are dropped. */
    private void removeWaiter(ThreadNode node) {
        // Cleared first, so this node is dropped in the walk below.
        node.thread = null;
        restart:
        while (true) {
            ThreadNode previous = null;
            ThreadNode current = tail;
            // Completion has already taken the whole stack, so there is nothing to unlink.
            if (current == ThreadNode.SENTINEL) {
                return;
            }
            while (current != null) {
                ThreadNode following = current.next;
                if (current.thread != null) {
                    previous = current;
                } else if (previous != null) {
                    previous.next = following;
                    if (previous.thread == null) {
                        continue restart;
                    }
                } else if (!ATOMIC_HELPER.compareAndSetTail(this, current, following)) {
                    continue restart;
                }
                current = following;
            }
            return;
        }
    }

    @Override
    public String toString() {
        // Read once, so the state reported comes from a single value.
        Object value = item;
        String state;
        if (value instanceof CancelledValue) {
            state = "CANCELLED";
        } else if (value instanceof FailedValue failed) {
            state = "FAILURE, cause=[" + failed.exception + "]";
        } else if (value != null) {
            state = "SUCCESS, result=[" + (value == NULL_VALUE ? null : value) + "]";
        } else {
            state = "PENDING";
        }
        return super.toString() + "[status=" + state + "]";
    }
}
