/*
 * A CancellationException that keeps the TimeoutTask that raised it. The field is transient, so it
 * is left out when the exception is serialized.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class PipelineCancellationException extends CancellationException {
	public final transient BoolBase coroutine;

	public PipelineCancellationException(String message, TimeoutTask source) {
		super(message);
		this.coroutine = source;
	}
}
