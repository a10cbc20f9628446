package unnamed;

import java.io.IOException;

/** The radio command queue could not take or finish a command. */
public class RadioQueueException extends IOException {
    public RadioQueueException(String message) {
        super(message);
    }

    public RadioQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
