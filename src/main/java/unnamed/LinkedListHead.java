package unnamed;

/**
 * The head of a Node list. It is never removed itself, so walks that skip removed nodes always
 * stop at it, whatever its next link holds.
 */
public class LinkedListHead extends Node {
    @Override
    public boolean isRemoved() {
        return false;
    }
}
