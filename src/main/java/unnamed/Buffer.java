package unnamed;

/**
 * A saved-state value kept under its key in RadioOperatingController's fourth map. putValue tells
 * it each new value stored under that key, and StateSaver saves its current value back under the
 * key, so the holder and the saved state never disagree.
 */
public class Buffer implements ValueObserver {
    private volatile Object value;

    public Buffer(Object initial) {
        this.value = initial;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void update(Object value) {
        this.value = value;
    }
}
