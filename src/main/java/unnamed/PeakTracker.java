/*
 * Declares an empty class that holds no fields and defines no behaviour.
 */
package unnamed;

public class PeakTracker {
}
