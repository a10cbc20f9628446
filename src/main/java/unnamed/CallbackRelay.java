/*
 * Declares an empty public class; creating one has no effects beyond allocation.
 */
package unnamed;

public class CallbackRelay {
}
