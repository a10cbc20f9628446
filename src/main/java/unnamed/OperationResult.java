/*
 * Holds an operation's outcome: either success with an empty message, or failure with the
 * exception's simple class name and message, cut to 512 characters.
 */
package unnamed;

public final class OperationResult {
	public final boolean success;
	public final String message;

	public OperationResult(final Throwable t) {
		this.success = false;
		final String string = new StringBuilder().append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).toString();
		this.message = string.substring(0, Math.min(512, string.length()));
	}

	public OperationResult() {
		this.success = true;
		this.message = "";
	}
}
