package unnamed;

import java.io.IOException;

/**
 * Lets a transmission take the audio path away from receive and give it back. release() returns a
 * note for the transmit trace; restore() runs after playback whatever happened.
 */
public interface RxControl {
    String release() throws IOException;

    void restore();
}
