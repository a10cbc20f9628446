/*
 * Declares a public class with no members, so instances hold no data.
 */
package unnamed;

public class CallEntry {
}
