/*
 * Holds a private copy of interleaved values read as pairs. y(i) reads index 2i+1, and numVal
 * counts whole pairs, so 5 values give 2.
 */
package unnamed;

public final class PathPoint {
    public final double[] mValues;

    public PathPoint(double[] values) {
        this.mValues = (double[]) values.clone();
    }

    public final double y(int i) {
        return this.mValues[(i * 2) + 1];
    }

    public final int numVal() {
        return this.mValues.length / 2;
    }
}
