/*
 * Declares an empty public class, ProgressListener, with no fields or methods.
 */
package unnamed;

public class ProgressListener {
}
