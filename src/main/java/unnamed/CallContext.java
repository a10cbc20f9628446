/*
 * Declares an empty public class; only its implicit no-argument constructor exists.
 */
package unnamed;

public class CallContext {
}
