package unnamed;

import sun.misc.Unsafe;

/**
 * Node attached to a job's state. resolve detaches it, and subclasses decide whether it is
 * terminal and how cancellation is handled.
 */
public abstract class CompletionNode extends Node implements Releasable, Completion {
    public BoolBase job;

    /**
     * Loops until this node is no longer held by the job state or its list.
     */
    @Override
    public final void resolve() {
        BoolBase job = getJob();
        while (true) {
            Object state = job.getState();
            // The state is not a single node. Unlinking is needed only when it is a Completion
            // with a non-null handle; otherwise there is nothing to do.
            if (!(state instanceof CompletionNode)) {
                if (state instanceof Completion && ((Completion) state).getHandle() != null) {
                    // Unlink this node by swapping its next reference for a removal marker
                    while (true) {
                        Object next = getNext();
                        // Already marked as removed, or linked to itself, so there is nothing left
                        // to unlink.
                        if (next instanceof RemovedEvent) {
                            return;
                        }
                        if (next == this) {
                            return;
                        }
                        Node nextNode = (Node) next;
                        Unsafe unsafe = UnsafeHolder.UNSAFE;
                        long removedRefOffset = Node.REMOVED_REF_OFFSET;
                        // Reuses the removal marker cached on the next node, and creates and
                        // stores one only if it is absent.
                        RemovedEvent removed = (RemovedEvent) unsafe.getObjectVolatile(nextNode, removedRefOffset);
                        if (removed == null) {
                            removed = new RemovedEvent(nextNode);
                            unsafe.putObjectVolatile(nextNode, removedRefOffset, removed);
                        }
                        Unsafe casUnsafe;
                        long nextOffset;
                        do {
                            casUnsafe = UnsafeHolder.UNSAFE;
                            nextOffset = Node.NEXT_OFFSET;
                            // On success the successor is helped to finish its removal. If next
                            // changes meanwhile, the outer loop reads it again.
                            if (casUnsafe.compareAndSwapObject(this, nextOffset, next, removed)) {
                                nextNode.helpRemove();
                                return;
                            }
                        } while (casUnsafe.getObjectVolatile(this, nextOffset) == next);
                    }
                }
                return;
            }
            // The state is some other node, so this one is not the job's sole entry and the loop
            // ends.
            if (state != this) {
                break;
            }
            BooleanFlag emptyState = DatabaseExecutor.EMPTY_STATE;
            Unsafe stateUnsafe;
            long stateOffset;
            do {
                stateUnsafe = UnsafeHolder.UNSAFE;
                stateOffset = BoolBase.STATE_OFFSET;
                // This node is the job's only state, so it is swapped for the empty state. The
                // swap retries while the state is unchanged and rereads it if another thread
                // replaced it.
                if (stateUnsafe.compareAndSwapObject(job, stateOffset, state, emptyState)) {
                    return;
                }
            } while (stateUnsafe.getObjectVolatile(job, stateOffset) == state);
        }
    }

    @Override
    public final boolean isCancellable() {
        return true;
    }

    @Override
    public final SentinelValue getHandle() {
        return null;
    }

    public BoolBase getParent() {
        return getJob();
    }

    /**
     * job must be assigned before use. If throwLateinit returns, throw null still raises a
     * NullPointerException.
     */
    public final BoolBase getJob() {
        BoolBase job = this.job;
        if (job != null) {
            return job;
        }
        RuntimeHelpers.throwLateinit("job");
        throw null;
    }

    @Override // java.lang.Object
    public final String toString() {
        return getClass().getSimpleName() + '@' + CallsignFormatter.hexAddress(this) + "[job@" + CallsignFormatter.hexAddress(getJob()) + ']';
    }

    public abstract boolean isTerminal();

    public abstract void handleCancellation(Throwable cause);
}
