package unnamed;

/**
 * Receives a value read from the radio, such as its frequency; an empty holder when the read
 * failed.
 */
public interface RadioReadCallback {
    void accept(LongHolder result);
}
