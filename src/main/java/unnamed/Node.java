package unnamed;

import sun.misc.Unsafe;

/**
 * Node of the lock-free doubly linked list that holds a job's completion handlers. next points to
 * the following node, or to a RemovedEvent wrapping it once this node is logically removed; prev
 * is only a hint that correctPrev repairs. A new node links to itself both ways.
 */
public class Node {
    public static final long NEXT_OFFSET;
    public static final long PREV_OFFSET;
    public static final long REMOVED_REF_OFFSET;

    // Field names are looked up reflectively for the Unsafe offsets.
    private volatile Object _next$volatile = this;
    private volatile Node _prev$volatile = this;
    // The RemovedEvent wrapping this node, made once and then reused.
    private volatile Object _removedRef$volatile;

    static {
        try {
            Unsafe unsafe = UnsafeHolder.UNSAFE;
            NEXT_OFFSET = unsafe.objectFieldOffset(Node.class.getDeclaredField("_next$volatile"));
            PREV_OFFSET = unsafe.objectFieldOffset(Node.class.getDeclaredField("_prev$volatile"));
            REMOVED_REF_OFFSET = unsafe.objectFieldOffset(Node.class.getDeclaredField("_removedRef$volatile"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final Object getNext() {
        return _next$volatile;
    }

    public boolean isRemoved() {
        return _next$volatile instanceof RemovedEvent;
    }

    /** The next node itself, looking through a removal marker. */
    public final Node getNextNode() {
        return unwrap(_next$volatile);
    }

    private static Node unwrap(Object next) {
        return next instanceof RemovedEvent ? ((RemovedEvent) next).item : (Node) next;
    }

    /**
     * Finishes unlinking a node that is already marked removed: the first live node after it gets
     * its prev link corrected, which also swings the live predecessor's next past every removed
     * node in between.
     */
    public final void helpRemove() {
        Node node = ((RemovedEvent) getNext()).item;
        // correctPrev gives up on a removed node, so progress needs a live one.
        while (node.isRemoved()) {
            node = unwrap(node._next$volatile);
        }
        node.correctPrev();
    }

    /**
     * Walks left from the prev hint to the live node whose next is this one, unlinking removed
     * nodes met on the way, and stores it as prev. Returns null when this node is itself removed.
     */
    private Node correctPrev() {
        Unsafe unsafe = UnsafeHolder.UNSAFE;
        while (true) {
            Node oldPrev = _prev$volatile;
            Node prev = oldPrev;
            // last, when set, is the node whose next is prev.
            Node last = null;
            boolean retry = false;
            while (!retry) {
                Object prevNext = prev._next$volatile;
                if (prevNext == this) {
                    if (oldPrev == prev) {
                        return prev;
                    }
                    if (!unsafe.compareAndSwapObject(this, PREV_OFFSET, oldPrev, prev)) {
                        retry = true;
                        continue;
                    }
                    return prev;
                }
                if (isRemoved()) {
                    return null;
                }
                if (prevNext instanceof RemovedEvent) {
                    if (last != null) {
                        // prev was removed after last linked to it: link last past it.
                        if (!unsafe.compareAndSwapObject(last, NEXT_OFFSET, prev, ((RemovedEvent) prevNext).item)) {
                            retry = true;
                            continue;
                        }
                        prev = last;
                        last = null;
                    } else {
                        prev = prev._prev$volatile;
                    }
                } else {
                    // A live node that is not linked to this one yet: move right and help.
                    last = prev;
                    prev = (Node) prevNext;
                }
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
