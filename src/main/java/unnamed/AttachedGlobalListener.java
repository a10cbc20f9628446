/*
 * Declares an empty class with no fields or methods to hold state.
 */
package unnamed;

public class AttachedGlobalListener {
}
