/*
 * Declares an empty public class: no fields or methods, only Java's implicit no-argument
 * constructor.
 */
package unnamed;

public class DecodeSyncTask {
}
