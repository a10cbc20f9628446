/*
 * Declares CloseoutTracker as a public class holding no state or methods.
 */
package unnamed;

public class CloseoutTracker {
}
