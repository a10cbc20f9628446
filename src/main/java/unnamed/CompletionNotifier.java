/*
 * Declares a public interface with no methods, constants or default members.
 */
package unnamed;

public interface CompletionNotifier {
}
