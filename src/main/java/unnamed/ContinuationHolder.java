/*
 * Declares an empty public class whose instances hold no fields or state.
 */
package unnamed;

public class ContinuationHolder {
}
