/*
 * Declares an empty class with no state and no behaviour beyond Object's.
 */
package unnamed;

public class AudioRouter {
}
