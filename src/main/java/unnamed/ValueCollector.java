package unnamed;

/** Receives the values of a task state, one at a time. */
public interface ValueCollector {
    void accept(int value);
}
