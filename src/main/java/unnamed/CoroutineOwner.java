/*
 * Declares a public class with no fields, constructors beyond the default, or methods.
 */
package unnamed;

public class CoroutineOwner {
}
