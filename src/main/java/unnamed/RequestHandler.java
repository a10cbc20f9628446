/*
 * Extends RequestHandler2 with a transactional execute call and a per-entry check.
 */
package unnamed;

public interface RequestHandler extends RequestHandler2
{
	Object execute(final TransactionMode mode, final BinaryFunction callable, final LambdaBase args);

	Boolean check(final Dispatcher entry);
}
