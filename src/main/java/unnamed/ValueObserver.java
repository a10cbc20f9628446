package unnamed;

/** Told each new value stored under the key it watches (RadioOperatingController.putValue). */
public interface ValueObserver {
    void update(Object value);
}
