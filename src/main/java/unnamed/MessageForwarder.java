package unnamed;

/**
 * Passes each message unchanged to the sink's showMessage and keeps no other state.
 */
public final class MessageForwarder {
	public final ActivityBinding sink;

	public MessageForwarder(ActivityBinding sink) {
		this.sink = sink;
	}

	public void forward(String message) {
		sink.showMessage(message);
	}

	/** A failed background step: logged as a warning and shown to the operator. */
	public void reportProblem(String message) {
		sink.showWarning(message);
	}
}
