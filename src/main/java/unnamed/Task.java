package unnamed;

/**
 * An entry of a PriorityHeap. The heap sets heap and index as it moves the entry, so the entry
 * can be found and removed from the middle of the heap; index is -1 while it is in none.
 * Entries are ordered by compareTo, the smallest at the top.
 */
public abstract class Task implements Comparable<Task> {
    public ElapsedTimer heap;
    public int index = -1;

    public ElapsedTimer getHeap() {
        return heap;
    }

    public void setHeap(ElapsedTimer heap) {
        this.heap = heap;
    }
}
