/*
 * Declares an empty public class; it has only the default constructor.
 */
package unnamed;

public class FailureKind {
}
