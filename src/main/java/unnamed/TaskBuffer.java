package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * One segment of LockFreeTaskQueue: a ring buffer of tasks whose head, tail and flags are packed
 * into one long that changes only by compare-and-swap. When the ring fills up, or a consumer finds
 * it frozen, the segment is frozen and copied into a successor twice its size; the queue then
 * swaps to that successor. Slots not yet written when the copy is made hold a Placeholder that the
 * late producer fills in the successor.
 */
public final class TaskBuffer {
    public static final int ADD_SUCCESS = 0;
    public static final int ADD_FROZEN = 1;
    public static final int ADD_CLOSED = 2;

    /** What removeFirst returns from a frozen segment: the caller moves on to next(). */
    public static final Object BUFFER_CLOSED = new Object() {
        @Override
        public String toString() {
            return "REMOVE_FROZEN";
        }
    };

    // State layout: head in bits 0..29, tail in bits 30..59, frozen bit 60, closed bit 61.
    static final int CAPACITY_BITS = 30;
    static final int MAX_CAPACITY_MASK = (1 << CAPACITY_BITS) - 1;
    static final long HEAD_MASK = MAX_CAPACITY_MASK;
    static final int TAIL_SHIFT = CAPACITY_BITS;
    static final long TAIL_MASK = HEAD_MASK << TAIL_SHIFT;
    static final long FROZEN_MASK = 1L << 60;
    static final long CLOSED_MASK = 1L << 61;
    /** Below this capacity a producer that finds its slot still in use freezes instead of spinning. */
    static final int MIN_ADD_SPIN_CAPACITY = 1024;

    /** Offset of the packed state, for volatile reads and compare-and-swap through Unsafe. */
    public static final long STATE_OFFSET;
    static final long NEXT_OFFSET;

    static {
        try {
            STATE_OFFSET = UnsafeHolder.UNSAFE.objectFieldOffset(TaskBuffer.class.getDeclaredField("_state$volatile"));
            NEXT_OFFSET = UnsafeHolder.UNSAFE.objectFieldOffset(TaskBuffer.class.getDeclaredField("_next$volatile"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final int capacity;
    public final boolean singleConsumer;
    public final int mask;
    public final AtomicReferenceArray<Object> array;
    private volatile long _state$volatile;
    private volatile Object _next$volatile;

    public TaskBuffer(int capacity, boolean singleConsumer) {
        // The ring is indexed by masking, so its size must be a power of two that fits the
        // 30-bit indexes.
        if (capacity <= 0 || capacity > MAX_CAPACITY_MASK || (capacity & (capacity - 1)) != 0) {
            throw new IllegalArgumentException("Invalid task buffer capacity " + capacity);
        }
        this.capacity = capacity;
        this.singleConsumer = singleConsumer;
        this.mask = capacity - 1;
        this.array = new AtomicReferenceArray<>(capacity);
    }

    private long state() {
        return UnsafeHolder.UNSAFE.getLongVolatile(this, STATE_OFFSET);
    }

    private boolean casState(long expected, long update) {
        return UnsafeHolder.UNSAFE.compareAndSwapLong(this, STATE_OFFSET, expected, update);
    }

    private static int head(long state) {
        return (int) (state & HEAD_MASK);
    }

    private static int tail(long state) {
        return (int) ((state & TAIL_MASK) >> TAIL_SHIFT);
    }

    private static long withHead(long state, int head) {
        return (state & ~HEAD_MASK) | head;
    }

    private static long withTail(long state, int tail) {
        return (state & ~TAIL_MASK) | ((long) tail << TAIL_SHIFT);
    }

    public boolean isEmpty() {
        long state = state();
        return head(state) == tail(state);
    }

    public int size() {
        long state = state();
        return (tail(state) - head(state)) & MAX_CAPACITY_MASK;
    }

    /** Closes this segment for adding; false when it is frozen, so the successor must be closed. */
    public boolean close() {
        while (true) {
            long state = state();
            if ((state & CLOSED_MASK) != 0L) {
                return true;
            }
            if ((state & FROZEN_MASK) != 0L) {
                return false;
            }
            if (casState(state, state | CLOSED_MASK)) {
                return true;
            }
        }
    }

    /** Returns ADD_SUCCESS, ADD_FROZEN (go on to next()) or ADD_CLOSED. */
    public int addLast(Object element) {
        while (true) {
            long state = state();
            if ((state & (CLOSED_MASK | FROZEN_MASK)) != 0L) {
                return (state & CLOSED_MASK) != 0L ? ADD_CLOSED : ADD_FROZEN;
            }
            int head = head(state);
            int tail = tail(state);
            int mask = this.mask;
            // One slot stays free so that a full ring is told apart from an empty one.
            if (((tail + 2) & mask) == (head & mask)) {
                return ADD_FROZEN;
            }
            if (!singleConsumer && array.get(tail & mask) != null) {
                // A consumer has moved head on but not yet cleared the slot: wait for it on a big
                // ring that is no more than half full, else freeze and grow.
                if (capacity < MIN_ADD_SPIN_CAPACITY || ((tail - head) & MAX_CAPACITY_MASK) > capacity >> 1) {
                    return ADD_FROZEN;
                }
                continue;
            }
            int newTail = (tail + 1) & MAX_CAPACITY_MASK;
            if (casState(state, withTail(state, newTail))) {
                array.set(tail & mask, element);
                // The segment may have been frozen and copied before the element was written:
                // then the copy holds a Placeholder for this index, filled here.
                TaskBuffer current = this;
                while ((current.state() & FROZEN_MASK) != 0L) {
                    current = current.next().fillPlaceholder(tail, element);
                    if (current == null) {
                        break;
                    }
                }
                return ADD_SUCCESS;
            }
        }
    }

    private TaskBuffer fillPlaceholder(int index, Object element) {
        Object old = array.get(index & mask);
        if (old instanceof Placeholder && ((Placeholder) old).index == index) {
            array.set(index & mask, element);
            return this;
        }
        return null;
    }

    /** Returns the first task, null when there is none, or BUFFER_CLOSED when frozen. */
    public Object removeFirst() {
        while (true) {
            long state = state();
            if ((state & FROZEN_MASK) != 0L) {
                return BUFFER_CLOSED;
            }
            int head = head(state);
            int tail = tail(state);
            if ((tail & mask) == (head & mask)) {
                return null;
            }
            Object element = array.get(head & mask);
            if (element == null) {
                // A producer has claimed the slot but not written it yet.
                if (singleConsumer) {
                    return null;
                }
                continue;
            }
            if (element instanceof Placeholder) {
                return null;
            }
            int newHead = (head + 1) & MAX_CAPACITY_MASK;
            if (casState(state, withHead(state, newHead))) {
                array.set(head & mask, null);
                return element;
            }
            if (!singleConsumer) {
                continue;
            }
            // The single consumer only loses the swap to a producer or a freeze: move head on
            // in whichever segment now holds the queue.
            TaskBuffer current = this;
            while (true) {
                current = current.removeSlowPath(head, newHead);
                if (current == null) {
                    return element;
                }
            }
        }
    }

    private TaskBuffer removeSlowPath(int oldHead, int newHead) {
        while (true) {
            long state = state();
            int head = head(state);
            if ((state & FROZEN_MASK) != 0L) {
                return next();
            }
            if (casState(state, withHead(state, newHead))) {
                array.set(head & mask, null);
                return null;
            }
        }
    }

    /** Freezes this segment and returns its successor, creating it on first call. */
    public TaskBuffer next() {
        return allocateOrGetNextCopy(markFrozen());
    }

    private long markFrozen() {
        while (true) {
            long state = state();
            if ((state & FROZEN_MASK) != 0L) {
                return state;
            }
            long frozen = state | FROZEN_MASK;
            if (casState(state, frozen)) {
                return frozen;
            }
        }
    }

    private TaskBuffer allocateOrGetNextCopy(long state) {
        while (true) {
            TaskBuffer next = (TaskBuffer) UnsafeHolder.UNSAFE.getObjectVolatile(this, NEXT_OFFSET);
            if (next != null) {
                return next;
            }
            UnsafeHolder.UNSAFE.compareAndSwapObject(this, NEXT_OFFSET, null, allocateNextCopy(state));
        }
    }

    private TaskBuffer allocateNextCopy(long state) {
        TaskBuffer next = new TaskBuffer(capacity * 2, singleConsumer);
        int head = head(state);
        int tail = tail(state);
        int index = head;
        while ((index & mask) != (tail & mask)) {
            Object value = array.get(index & mask);
            next.array.set(index & next.mask, value != null ? value : new Placeholder(index));
            index++;
        }
        UnsafeHolder.UNSAFE.putLongVolatile(next, STATE_OFFSET, state & ~FROZEN_MASK);
        return next;
    }

    /** Marks a slot that a producer claimed but had not written when the segment was copied. */
    static final class Placeholder {
        final int index;

        Placeholder(int index) {
            this.index = index;
        }
    }
}
