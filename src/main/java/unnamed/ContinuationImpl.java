/*
 * A public class with no members, built only through its default constructor.
 */
package unnamed;

public class ContinuationImpl {
}
