/*
 * Mutable pair of width and height integers with public fields.
 */
package unnamed;

public final class IntPair {
    public int width;
    public int height;
}
