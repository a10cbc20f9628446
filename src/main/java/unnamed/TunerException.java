package unnamed;

import java.io.IOException;

/**
 * The radio rejected a tuner command (an Icom CI-V NG reply), which means no tuner answers it. It
 * is an IOException, so callers that only care about the link can treat it like any other failure.
 */
public final class TunerException extends IOException {
    public TunerException(String message) {
        super(message);
    }
}
