package unnamed;

/**
 * The buttons a device-list container keeps for reuse when it redraws its rows; at most capacity
 * of them are kept.
 */
public class ButtonPool {
    public final int capacity;

    public ButtonPool(int capacity) {
        this.capacity = capacity;
    }
}
