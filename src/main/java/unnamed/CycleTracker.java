/*
 * Declares a public class that has neither fields nor methods of its own.
 */
package unnamed;

public class CycleTracker {
}
