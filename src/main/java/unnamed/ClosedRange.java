/*
 * Declares ClosedRange as a public class with no members or behaviour.
 */
package unnamed;

public class ClosedRange {
}
