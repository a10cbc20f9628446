package unnamed;

/**
 * Receives a String value.
 */
public interface StringCallback {
    /**
     * There is no return value, so the implementation must handle the value itself.
     */
    void accept2(String value);
}
