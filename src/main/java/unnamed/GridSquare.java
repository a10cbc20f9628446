/*
 * Declares an empty public class; it holds no state and defines no behavior.
 */
package unnamed;

public class GridSquare {
}
