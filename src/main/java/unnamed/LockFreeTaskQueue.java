package unnamed;

import sun.misc.Unsafe;

/**
 * Lock-free task queue backed by a chain of {@link TaskBuffer} segments; a full or
 * closed segment is replaced by its successor with a compare-and-swap.
 **/
public class LockFreeTaskQueue {
	/**
	 * Offset of _cur$volatile, used for the Unsafe volatile reads and compare-and-swap on the
	 * current segment.
	 */
	public static final long currentOffset;
	private volatile Object _cur$volatile = new TaskBuffer(8, false);

	static {
		try {
			currentOffset = UnsafeHolder.UNSAFE.objectFieldOffset(LockFreeTaskQueue.class.getDeclaredField("_cur$volatile"));
		} catch (Throwable t) {
			// A reflection failure is rethrown unwrapped, so class initialization fails.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Closes the queue, moving on to the next buffer until the close succeeds.
	 **/
	public final void close() {
		while (true) {
			TaskBuffer currentBuffer = (TaskBuffer) UnsafeHolder.UNSAFE.getObjectVolatile(this, currentOffset);
			boolean closeSuccess = currentBuffer.close();
			// Only a successful close of the current segment ends the loop. Otherwise the loop
			// advances to the successor and retries.
			if (closeSuccess) return;

			TaskBuffer newBuffer = currentBuffer.next();
			while (true) {
				if (UnsafeHolder.UNSAFE.compareAndSwapObject(this, currentOffset, currentBuffer, newBuffer)) break;
				Object core = UnsafeHolder.UNSAFE.getObjectVolatile(this, currentOffset);
				// Another thread already moved past this segment, so stop retrying and let the
				// outer loop reread it.
				if (core != currentBuffer) break;
			}
		}
	}

	/**
	 * Number of tasks currently queued, computed from the buffer's packed head/tail state.
	 **/
	public final int size() {
		TaskBuffer currentBuffer = (TaskBuffer) UnsafeHolder.UNSAFE.getObjectVolatile(this, currentOffset);
		long state = UnsafeHolder.UNSAFE.getLongVolatile(currentBuffer, TaskBuffer.STATE_OFFSET);
		// The low 30 bits hold head and bits 30..59 hold tail. Tail minus head is masked to 30
		// bits so wraparound still counts: head 0x3ffffffe and tail 1 give 3.
		return 0x3fffffff & (int) ((state & 0xfffffffc0000000L) >> 30) - (int) (0x3fffffffL & state);
	}

	/**
	 * Adds an instance of Runnable to the tail of this queue.
	 * Returns 'true' if added successfully.
	 * Returns 'false' if this queue [close]d.
	 */
	public final boolean addLast(Runnable task) {
		while (true) {
			// volatile load
			TaskBuffer currentBuffer = (TaskBuffer) UnsafeHolder.UNSAFE.getObjectVolatile(this, currentOffset);
			int addStatus = currentBuffer.addLast(task);
			// Status 0 means added, 1 means this segment takes no more, and 2 means the queue is
			// closed. Any other value retries.
			if (addStatus == 0) return true;

			if (addStatus == 1) {
				TaskBuffer newBuffer = currentBuffer.next();
				while (!UnsafeHolder.UNSAFE.compareAndSwapObject(this, currentOffset, currentBuffer, newBuffer)) {
					Object core = UnsafeHolder.UNSAFE.getObjectVolatile(this, currentOffset);
					if (core != currentBuffer) break;
				}
				// Retry against whichever segment is current now, whether or not this thread won
				// the swap.
				continue;
			}
			if (addStatus == 2) return false;
		}
	}

	/**
	 * Removes the first task of this queue, moving on to the next buffer while the
	 * current one reports that it is closed.
	 **/
	public final Object removeFirst() {
		while (true) {
			TaskBuffer currentBuffer = (TaskBuffer) UnsafeHolder.UNSAFE.getObjectVolatile(this, currentOffset);
			Object task = currentBuffer.removeFirst();
			if (task != TaskBuffer.BUFFER_CLOSED) return task;

			TaskBuffer newBuffer = currentBuffer.next();
			while (true) {
				if (UnsafeHolder.UNSAFE.compareAndSwapObject(this, currentOffset, currentBuffer, newBuffer)) break;
				Object core = UnsafeHolder.UNSAFE.getObjectVolatile(this, currentOffset);
				if (core != currentBuffer) break;
			}
		}
	}

	// Rethrows any throwable unchanged, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
