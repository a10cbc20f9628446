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

    /** The name CivProtocol uses for the same call, just before it writes a frame. */
    default void beforeWrite() {
        flush();
    }
}
