package unnamed;

/**
 * Told by a radio driver just before it sends the key-up frame, so pending work (such as audio
 * queued for the transmission) can be pushed out first.
 */
public interface FrameCallback {
    void flush();

    /** The driver's name for the same call. */
    default void begin() {
        flush();
    }
}
