/*
 * Single-method callback taking a host, an Executable and a continuation.
 */
package unnamed;

public interface RequestHandler2 {
   Object handle(String host, Executable qso, BaseContinuation task);
}
