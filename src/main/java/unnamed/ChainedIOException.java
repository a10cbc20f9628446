package unnamed;

import java.io.IOException;

public final class ChainedIOException extends IOException {
	public ChainedIOException(String message) {
		super(message);
	}

	public static boolean isInChain(Throwable failure) {
		int depth = 0;
		// Walks at most 16 links, so a cyclic cause chain cannot loop forever. A match deeper than
		// 16 links is reported as false.
		while (failure != null && depth < 16) {
			if (failure instanceof ChainedIOException) {
				return true;
			}

			failure = failure.getCause();
			depth += 1;
		}

		return false;
	}

	/**
	 * This exception is only thrown when a transmit deadline passed before keying, so finding it
	 * in the cause chain means the failure was a missed deadline.
	 */
	public static boolean isDeadlineMiss(Throwable failure) {
		return isInChain(failure);
	}
}
