/*
 * Declares an empty public class; instances hold no state of their own.
 */
package unnamed;

public class History {
}
