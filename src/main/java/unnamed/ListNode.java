/*
 * Implements a node of a doubly linked list whose next and prev links are volatile fields reached
 * through Unsafe, at offsets resolved once in the static initializer. getNext hides the closed
 * marker as null. unlink splices the list around removed nodes: it walks back to the nearest live
 * predecessor and forward past removed successors. It then sets the successor's prev with a
 * compare-and-swap before writing the predecessor's next, restarting if either neighbour was
 * removed meanwhile.
 */
package unnamed;

import sun.misc.Unsafe;

public abstract class ListNode {

    public static final int BASE_INDEX;

    public static final long NEXT_OFFSET;

    public static final long PREV_OFFSET;

    // Field names are looked up reflectively for the Unsafe offsets.
    private volatile Object _next$volatile;

    private volatile Object _prev$volatile;

    static {
        BASE_INDEX = 0;
        try {
            Unsafe unsafe = UnsafeHolder.UNSAFE;
            NEXT_OFFSET = unsafe.objectFieldOffset(
                    ListNode.class.getDeclaredField("_next$volatile"));
            PREV_OFFSET = unsafe.objectFieldOffset(
                    ListNode.class.getDeclaredField("_prev$volatile"));
        } catch (NoSuchFieldException e) {
            // A missing field makes class initialization fail, so every later use of ListNode
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    public ListNode(ListHead listHead) {
        this._prev$volatile = listHead;
    }

    public final void clearPrev() {
        UnsafeHolder.UNSAFE.putObjectVolatile(this, PREV_OFFSET, (Object) null);
    }

    public abstract boolean isRemoved();

    /**
     * A next link equal to the CLOSED marker (DatabaseExecutor.noSegment, which Clock.isNoSegment
     * also tests for) reads as null, so callers treat it as the end of the list.
     */
    public final ListNode getNext() {
        Object object = UnsafeHolder.UNSAFE.getObjectVolatile(this, NEXT_OFFSET);
        if (object == DatabaseExecutor.noSegment) return null;
        return (ListNode) object;
    }

    public final void unlink() {
        // With no next link, or a closed one, there is no successor to relink, so the call does
        // nothing.
        if (getNext() == null) {
            return;
        }
        retry:
        while (true) {
            Unsafe unsafe = UnsafeHolder.UNSAFE;
            long prevOffset = PREV_OFFSET;
            ListNode prev;
            // Skip predecessors that are already removed.
            for (prev = (ListNode) unsafe.getObjectVolatile(this, prevOffset);
                    prev != null && prev.isRemoved();
                    prev = (ListNode) UnsafeHolder.UNSAFE.getObjectVolatile(prev, prevOffset)) {
            }
            ListNode next = getNext();
            while (true) {
                ListNode current = next;
                // Walk forward past removed successors; if the chain ends while still on a removed
                // node, that node is used as current.
                if (current.isRemoved()) {
                    next = current.getNext();
                    if (next != null) {
                        continue;
                    }
                }
                while (true) {
                    Object oldPrev = UnsafeHolder.UNSAFE.getObjectVolatile(current, prevOffset);
                    // A successor whose prev was cleared keeps a null prev; otherwise it is
                    // pointed at the nearest live predecessor.
                    ListNode newPrev = (ListNode) oldPrev == null ? null : prev;
                    Unsafe casUnsafe;
                    do {
                        casUnsafe = UnsafeHolder.UNSAFE;
                        // If the CAS fails, the inner loop retries while current's prev still
                        // equals oldPrev; once it differs, oldPrev is reread and the new prev is
                        // recomputed.
                        if (casUnsafe.compareAndSwapObject(current, PREV_OFFSET, oldPrev, newPrev)) {
                            if (prev != null) {
                                casUnsafe.putObjectVolatile(prev, NEXT_OFFSET, current);
                            }
                            // A neighbour removed during relinking could leave a removed node
                            // still linked, so the whole search restarts from this node.
                            if (current.isRemoved() && current.getNext() != null || prev != null && prev.isRemoved()) {
                                continue retry;
                            }
                            return;
                        }
                    } while (casUnsafe.getObjectVolatile(current, prevOffset) == oldPrev);
                }
            }
        }
    }
}
