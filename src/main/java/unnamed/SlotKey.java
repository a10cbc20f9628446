package unnamed;

/**
 * A gap found in a keyed signal: where it starts, how long it lasts (both in cells), and whether
 * a mark follows it.
 */
public final class SlotKey {
    public final int firstValue;
    public final int secondValue;
    public final boolean flag;

    public SlotKey(int firstValue, int secondValue, boolean flag) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.flag = flag;
    }
}
