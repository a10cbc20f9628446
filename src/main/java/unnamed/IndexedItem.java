/*
 * Immutable pair of a MeterReadings item and a count. The two constructors differ only in argument
 * order.
 */
package unnamed;

public final class IndexedItem {
    public final MeterReadings item;
    public final int count;

    public IndexedItem(MeterReadings item, int count) {
        this.item = item;
        this.count = count;
    }

    public IndexedItem(int count, MeterReadings item) {
        this.count = count;
        this.item = item;
    }
}
