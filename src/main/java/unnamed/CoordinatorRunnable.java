/*
 * Declares a memberless public class, so instances hold no state at all.
 */
package unnamed;

public class CoordinatorRunnable {
}
