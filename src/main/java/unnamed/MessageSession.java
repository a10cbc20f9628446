package unnamed;

/**
 * Source of session records; each record is handed back through {@link #release}.
 * Closing does nothing unless an implementation overrides it.
 */
public interface MessageSession extends AutoCloseable {
	@Override
	default void close() {}

	QrzRecord createSession(String request);

	/**
	 * Takes back a record that createSession handed out.
	 */
	void release(QrzRecord radio);
}
