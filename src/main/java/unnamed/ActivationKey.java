/*
 * Declares an empty public class with no state or behavior beyond Object's.
 */
package unnamed;

public class ActivationKey {
}
