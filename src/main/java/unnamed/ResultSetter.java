/*
 * Passes a completer's outcome to its weakly held future. complete and completeExceptionally hand
 * the result to the delegate and drop every reference once the delegate accepts it. If the object
 * is finalized while the completer is still set, an unfinished delegate fails with an error that
 * carries the tag value.
 */
package unnamed;

public final class ResultSetter {
	public Object value;
	public WeakCancelableFuture completer;
	public CompletableResult taskFuture;
	public boolean done;

	/**
	 * Only the first successful completion of the delegate clears the references.
	 */
	public final void complete(Object completer) {
		// done is set before the delegate is called, so finalize skips the task future even when
		// the delegate refuses the value.
		this.done = true;
		final WeakCancelableFuture completer2 = this.completer;
		if (completer2 != null) {
			final CompleterDescriber delegate = completer2.delegate;
			// getClass throws NullPointerException when the delegate is null.
			delegate.getClass();
			if (delegate.set(completer)) {
				this.value = null;
				this.completer = null;
				this.taskFuture = null;
			}
		}
	}

	@Override
	public final void finalize() {
		final WeakCancelableFuture completer = this.completer;
		if (completer != null) {
			if (!completer.delegate.isDone()) {
				completer.delegate.setException((Throwable)new CodedException(1, "The completer object was garbage collected - this future would otherwise never complete. The tag was: " + this.value));
			}
		}
		if (!this.done) {
			final CompletableResult taskFuture = this.taskFuture;
			if (taskFuture != null) {
				taskFuture.complete((Object)null);
			}
		}
	}

	public final void completeExceptionally(final Throwable t) {
		this.done = true;
		final WeakCancelableFuture completer = this.completer;
		if (completer != null) {
			if (completer.delegate.setException(t)) {
				this.value = null;
				this.completer = null;
				this.taskFuture = null;
			}
		}
	}
}
