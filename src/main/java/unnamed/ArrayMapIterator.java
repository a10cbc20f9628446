/*
 * Walks an ArrayMap's slots in order and yields entry views, keys or values depending on mode,
 * skipping slots whose hash is negative. The iterator records the map's modCount when it is
 * created and again after its own removals, so any other change to the map makes the next call
 * fail. remove acts on the slot returned by the last next.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayMapIterator<T> implements Iterator<T>, CharSource {
    /**
     * 0 yields MapEntryView objects, 1 yields keys, and any other value yields values.
     */
    public final int mode;
    public final ArrayMap map;
    public int index;
    public int lastIndex;
    public int expectedModCount;

    public ArrayMapIterator(ArrayMap host, int mode) {
        this.mode = mode;
        map = host;
        lastIndex = -1;
        expectedModCount = host.modCount;
        // Moves index to the first live slot so hasNext is correct before the first next.
        skipEmptySlots();
    }

    public void checkForComodification() {
        if (map.modCount != expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public void skipEmptySlots() {
        while (index < map.size && map.hashes[index] < 0) {
            index++;
        }
    }

    @Override
    public boolean hasNext() {
        return index < map.size;
    }

    @Override
    public T next() {
        switch (mode) {
            case 0:
                checkForComodification();
                if (index < map.size) {
                    // Moves past the slot and records it: with index 4, index becomes 5 and
                    // lastIndex becomes 4, the slot read below.
                    this.index = index + 1;
                    this.lastIndex = index - 1;
                    var result = new MapEntryView(map, lastIndex);
                    skipEmptySlots();
                    return (T) result;
                }
                break;
            case 1:
                checkForComodification();
                if (index < map.size) {
                    this.index = index + 1;
                    this.lastIndex = index - 1;
                    var result = map.keys[lastIndex];
                    skipEmptySlots();
                    return (T) result;
                }
                break;
            default:
                checkForComodification();
                if (index < map.size) {
                    this.index = index + 1;
                    this.lastIndex = index - 1;
                    Object[] values = map.values;
                    Object result = values[lastIndex];
                    skipEmptySlots();
                    return (T) result;
                }
                break;
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        checkForComodification();
        // A remove before any next, or a second remove without a next in between, only logs and
        // leaves the map unchanged.
        if (this.lastIndex == -1) {
            Log3.log("Call next() before removing element from the iterator.");
            return;
        }
        var localMap = map;
        localMap.prepareModify();
        localMap.removeAt(lastIndex);
        lastIndex = -1;
        // Takes the map's new modCount so this iterator's own removal does not trip
        // checkForComodification.
        expectedModCount = localMap.modCount;
    }
}
