/*
 * Immutable holder for two double values, fixed at construction.
 */
package unnamed;

public final class DoublePair {
    public final double first;
    public final double second;

    public DoublePair(double d, double d2) {
        this.first = d;
        this.second = d2;
    }
}
