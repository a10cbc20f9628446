/*
 * Declares a public class with no fields or methods, only its default constructor.
 */
package unnamed;

public class CqState {
}
