/*
 * A separate NullPointerException subtype that adds no state and no constructors of its own.
 */
package unnamed;

public final class StrictNullException extends NullPointerException {
}
