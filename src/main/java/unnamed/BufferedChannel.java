package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The channel of the coroutine library copy that a buffered flow produces into: it holds up to
 * capacity elements (0 is a rendezvous, Integer.MAX_VALUE unlimited) and makes a sender wait when
 * the buffer is full. A receiver waits while nothing is there; once the channel is closed, what is
 * left is still received, and then a receive fails with the close cause.
 */
public class BufferedChannel {
    public final int capacity;
    public final ArrayDeque<Object> buffer = new ArrayDeque<>();
    /** Receivers waiting for an element, oldest first. */
    public final ArrayDeque<CompletionSource> receivers = new ArrayDeque<>();
    /** Senders waiting for room, oldest first: the element and the sender's continuation. */
    public final ArrayDeque<Object[]> senders = new ArrayDeque<>();
    public final List<Invokable> closeHandlers = new ArrayList<>();
    /** The waiting receivers that take a close as a ClosedState instead of a failure. */
    public final Set<CompletionSource> catchingReceivers = Collections.newSetFromMap(new IdentityHashMap<>());
    public boolean closed;
    public Throwable closeCause;

    public BufferedChannel(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Invalid channel capacity: " + capacity + ", should be >=0");
        }
        this.capacity = capacity;
    }

    /**
     * Hands the element to a waiting receiver or buffers it; false when the channel is closed or
     * has no room (a full conflated channel drops an element instead, see its subclass).
     */
    public boolean trySend(Object element) {
        Object[] taken = new Object[1];
        boolean accepted;
        synchronized (this) {
            accepted = !closed && offer(element, taken);
        }
        // Resumed outside the lock: the receiver may run on this thread.
        if (taken[0] != null) {
            ((CompletionSource) taken[0]).submit(element);
        }
        return accepted;
    }

    /**
     * Sends the element, waiting while there is no room. Returns Unit, or COROUTINE_SUSPENDED
     * while the sender waits; sending to a closed channel fails with its close cause.
     */
    public Object send(Object element, Dispatcher continuation) {
        Object[] taken = new Object[1];
        CompletionSource waiter = null;
        synchronized (this) {
            if (closed) {
                throw closedFailure();
            }
            if (!offer(element, taken)) {
                waiter = new CompletionSource(1, ActivationUtils.intercepted(continuation));
                waiter.arm();
                Object[] entry = {element, waiter};
                senders.add(entry);
                // A cancelled sender's element is withdrawn.
                waiter.onCancel(cause -> {
                    synchronized (this) {
                        senders.remove(entry);
                    }
                    return kotlin.Unit.INSTANCE;
                });
            }
        }
        if (taken[0] != null) {
            ((CompletionSource) taken[0]).submit(element);
        }
        return waiter == null ? kotlin.Unit.INSTANCE : waiter.awaitResult();
    }

    /**
     * Under the lock: takes the oldest waiting receiver (left in taken[0] to be resumed) or puts
     * the element in the buffer. False when there is neither a receiver nor room.
     */
    protected boolean offer(Object element, Object[] taken) {
        taken[0] = receivers.poll();
        if (taken[0] != null) {
            catchingReceivers.remove(taken[0]);
            return true;
        }
        if (buffer.size() >= capacity) {
            return false;
        }
        buffer.add(element);
        return true;
    }

    /**
     * Receives the next element: from the buffer, then from a waiting sender; otherwise waits
     * (COROUTINE_SUSPENDED). A closed, empty channel fails with its close cause.
     */
    public Object receive(Dispatcher continuation) {
        Object element;
        Object[] sender;
        CompletionSource waiter = null;
        synchronized (this) {
            sender = senders.poll();
            element = takeLocked(sender);
            if (element == null) {
                if (closed) {
                    throw closedFailure();
                }
                waiter = new CompletionSource(1, ActivationUtils.intercepted(continuation));
                waitLocked(waiter);
            }
        }
        if (sender != null) {
            ((CompletionSource) sender[1]).submit(kotlin.Unit.INSTANCE);
        }
        return waiter == null ? element : waiter.awaitResult();
    }

    /**
     * Under the lock: the next element, from the buffer, else from the waiting sender already
     * polled (null when there is none). A sender whose element did not go out directly takes the
     * place the received element left in the buffer.
     */
    private Object takeLocked(Object[] sender) {
        Object element = buffer.poll();
        if (element == null && sender != null) {
            return sender[0];
        }
        if (sender != null) {
            buffer.add(sender[0]);
        }
        return element;
    }

    /**
     * Under the lock: queues the waiting receiver; a cancelled receiver leaves the queue, so no
     * element is handed to it.
     */
    private void waitLocked(CompletionSource waiter) {
        waiter.arm();
        receivers.add(waiter);
        waiter.onCancel(cause -> {
            synchronized (this) {
                receivers.remove(waiter);
                catchingReceivers.remove(waiter);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Receives the next element as receive does, but a closed, empty channel answers a ClosedState
     * with its close cause instead of failing; COROUTINE_SUSPENDED while it waits. A
     * ResumeContinuation3 re-entering with its sign bit set carries the finished receive.
     */
    public Object receiveCatching(BaseContinuation continuation) {
        if (continuation instanceof ResumeContinuation3 resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
            resumed.label -= Integer.MIN_VALUE;
            if (resumed.result instanceof Failure failure) {
                throw sneakyThrow(failure.exception);
            }
            return resumed.result;
        }
        Object element;
        Object[] sender;
        CompletionSource waiter = null;
        Throwable closedWith = null;
        boolean closedEmpty = false;
        synchronized (this) {
            sender = senders.poll();
            element = takeLocked(sender);
            if (element == null) {
                if (closed) {
                    closedEmpty = true;
                    closedWith = closeCause;
                } else {
                    waiter = new CompletionSource(1, ActivationUtils.intercepted(new ResumeContinuation3(this, continuation)));
                    catchingReceivers.add(waiter);
                    waitLocked(waiter);
                }
            }
        }
        if (sender != null) {
            ((CompletionSource) sender[1]).submit(kotlin.Unit.INSTANCE);
        }
        if (closedEmpty) {
            return new ClosedState(closedWith);
        }
        return waiter == null ? element : waiter.awaitResult();
    }

    /**
     * Closes the channel: later sends fail, and receivers that wait now fail with the cause (a
     * normal close when it is null). Returns false when it was already closed.
     */
    public boolean close(Throwable cause) {
        List<CompletionSource> waiting;
        Set<CompletionSource> catching;
        List<Object[]> blockedSenders;
        List<Invokable> handlers;
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
            closeCause = cause;
            waiting = new ArrayList<>(receivers);
            receivers.clear();
            catching = Collections.newSetFromMap(new IdentityHashMap<>());
            catching.addAll(catchingReceivers);
            catchingReceivers.clear();
            blockedSenders = new ArrayList<>(senders);
            senders.clear();
            handlers = new ArrayList<>(closeHandlers);
            closeHandlers.clear();
        }
        for (CompletionSource receiver : waiting) {
            receiver.submit(catching.contains(receiver) ? new ClosedState(cause) : new Failure(closeCause()));
        }
        for (Object[] sender : blockedSenders) {
            ((CompletionSource) sender[1]).submit(new Failure(closeCause()));
        }
        for (Invokable handler : handlers) {
            handler.invoke(cause);
        }
        return true;
    }

    /** Runs the handler with the close cause once the channel closes (at once if it is closed). */
    public void invokeOnClose(Invokable handler) {
        Throwable cause;
        synchronized (this) {
            if (!closed) {
                closeHandlers.add(handler);
                return;
            }
            cause = closeCause;
        }
        handler.invoke(cause);
    }

    public synchronized boolean isClosedForReceive() {
        return closed && buffer.isEmpty() && senders.isEmpty();
    }

    public synchronized Throwable getCloseCause() {
        return closeCause;
    }

    /** The close cause, or the failure of a channel closed without one. */
    private Throwable closeCause() {
        return closeCause != null ? closeCause : new IllegalStateException("Channel was closed");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private RuntimeException closedFailure() {
        Throwable cause = closeCause();
        return cause instanceof RuntimeException runtime ? runtime : new IllegalStateException("Channel was closed", cause);
    }
}
