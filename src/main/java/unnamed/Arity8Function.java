/*
 * Declares an empty public class with no fields or methods, so it holds no state.
 */
package unnamed;

public class Arity8Function {
}
