package unnamed;

import java.io.IOException;

/** The account's log is too large for ClubLog to send back in one readback. */
public final class ClubLogLogTooLargeException extends IOException {
    public ClubLogLogTooLargeException(String message) {
        super(message);
    }
}
