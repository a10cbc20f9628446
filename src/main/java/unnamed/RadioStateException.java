package unnamed;

import java.io.IOException;

/** The radio is not in the state a command needs (for example not in RX before keying). */
public class RadioStateException extends IOException {
    public RadioStateException(String message) {
        super(message);
    }

    public RadioStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
