/*
 * A PriorityHeap subtype that adds one mutable elapsedMillis field.
 */
package unnamed;

public final class ElapsedTimer extends PriorityHeap {

    public long elapsedMillis;

}
