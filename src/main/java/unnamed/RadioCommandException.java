package unnamed;

import java.io.IOException;

/** A radio command was refused or answered with an error. */
public class RadioCommandException extends IOException {
    public RadioCommandException(String message) {
        super(message);
    }

    public RadioCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
