/*
 * A generic class with two type parameters and no members, holding no state.
 */
package unnamed;

public class Entry<T, U> {
}
