/*
 * Value key made of a label and two indexes. equals and hashCode both use all three, and both call
 * methods on label, so the label must be non-null.
 */
package unnamed;

public final class StationKey {
    public final String label;
    public final int firstIndex;
    public final int secondIndex;

    public StationKey(int firstIndex, int secondIndex, String label) {
        this.label = label;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StationKey)) return false;
        StationKey that = (StationKey) o;
        return firstIndex == that.firstIndex
                && secondIndex == that.secondIndex
                && label.equals(that.label);
    }

    @Override
    public int hashCode() {
        int result = label.hashCode();
        // Uses the usual multiplier of 31. For example, a label hash of 5 with indexes 1 and 2
        // gives (5*31+1)*31+2 = 4838.
        result = result * 31 + firstIndex;
        result = result * 31 + secondIndex;
        return result;
    }
}
