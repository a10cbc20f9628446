package unnamed;

import java.io.IOException;

/**
 * A Tune or SWR sweep step failed on what the radio reported (invalid SWR or power telemetry, a
 * target that stayed invalid after its retry), as opposed to the link itself failing.
 */
public final class TuneException extends IOException {
    public TuneException(String message) {
        super(message);
    }
}
