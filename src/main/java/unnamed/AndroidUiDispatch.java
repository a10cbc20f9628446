package unnamed;

/**
 * Layout modes and meter levels are numbered from 1, with 0 meaning none; the UI code switches on
 * their zero-based position.
 */
public final class AndroidUiDispatch {
    private AndroidUiDispatch() {
    }

    /** The position of a 1-based value: 1 gives 0. There is no position for 0 (none). */
    public static int zeroBasedIndex(int value) {
        if (value == 0) {
            throw new NullPointerException("No value to index");
        }
        return value - 1;
    }
}
